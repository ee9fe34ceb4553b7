package serpro.receitanet;

/**
 * Possíveis ambientes configurados no sistema.
 */
public enum TipoAmbiente {

	/**
	 * Ambiente de Desenvolvimento
	 */
	DESENVOLVIMENTO("Desenvolvimento", "enddes[]", "pordes[]", false),

	/**
	 * Ambiente de Homologação
	 */
	HOMOLOGACAO("Homologação", "endhom[]", "porhom[]", false),

	/**
	 * Ambiente de Produção
	 */
	PRODUCAO("Produção", "endpro[]", "porpro[]", true);

	private String descricao;

	private String enderecoTemplate;

	private String portaTemplate;

	private boolean producao;

	private TipoAmbiente(final String descricao, final String enderecoTemplate, final String portaTemplate,
			final boolean producao) {
		this.descricao = descricao;
		this.enderecoTemplate = enderecoTemplate;
		this.portaTemplate = portaTemplate;
		this.producao = producao;
	}

	/**
	 * Retorna a descrição do ambiente.
	 * 
	 * @return a descrição do ambiente.
	 */
	final String getDescricao() {
		return descricao;
	}

	/*
	 * Descarta a máscara que envolve o valor do template. Exemplos de template: "enddes[]", "porhom[]".
	 */
	private static String extrairValor(final String valor) {
		// Drops the seven-character prefix up to and including "[" and the final "]":
		// "endpro[abc]" gives "abc". A template shorter than eight characters throws
		// StringIndexOutOfBoundsException.
		return valor.substring(7, valor.length() - 1);
	}

	/**
	 * Retorna o endereço do servidor.
	 * 
	 * @return o endereço do servidor.
	 */
	final String getEndereco() {
		return extrairValor(enderecoTemplate);
	}

	/**
	 * Retorna a porta do servidor.
	 * 
	 * @return a porta do servidor.
	 */
	final String getPorta() {
		return extrairValor(portaTemplate);
	}

	/**
	 * Informa se o ambiente é o de produção.
	 * 
	 * @return <code>true</code> se o ambiente de produção ou <code>false</code> caso contrário.
	 */
	final boolean isProducao() {
		// Only PRODUCAO is built with true.
		return producao;
	}
}
