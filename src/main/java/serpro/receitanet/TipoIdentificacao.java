package serpro.receitanet;

import serpro.receitanet.util.Misc;

/**
 * Tipos de identificação do contribuinte aceitos pelo sistema.
 */
public final class TipoIdentificacao {

	/**
	 * CNPJ (Cadastro Nacional da Pessoa Jurídica)
	 */
	public static final TipoIdentificacao CNPJ = new TipoIdentificacao(
			MensagensReceitanet.getMensagem("TipoNumeroInscricao.cnpj"),
			MensagensReceitanet.getMensagem("mascara.identificacao.cnpj"), 14);

	/**
	 * CPF (Cadastro de Pessoa Física)
	 */
	public static final TipoIdentificacao CPF = new TipoIdentificacao(
			MensagensReceitanet.getMensagem("TipoNumeroInscricao.cpf"),
			MensagensReceitanet.getMensagem("mascara.identificacao.cpf"), 11);

	/**
	 * NIRF
	 */
	public static final TipoIdentificacao NIRF = new TipoIdentificacao(
			MensagensReceitanet.getMensagem("TipoNumeroInscricao.nirf"),
			MensagensReceitanet.getMensagem("mascara.identificacao.nirf"), 8);

	private final String nome;

	private final String mascara;

	private final int tamanho;

	private TipoIdentificacao(final String nome, final String mascara, final int tamanho) {
		this.nome = nome;
		this.mascara = mascara;
		this.tamanho = tamanho;
	}

	/**
	 * Retorna o nome do tipo de identificação de acordo com o local.
	 * 
	 * @return o nome da identificação de acordo com o local.
	 */
	public final String getNome() {
		return nome;
	}

	public static TipoIdentificacao ofSigla(final String nome) {
		// The match is case-insensitive. A null name throws NullPointerException, and an unknown
		// name throws ErroInternoException.
		if (nome.equalsIgnoreCase("CPF")) {
			return CPF;
		}
		if (nome.equalsIgnoreCase("CNPJ")) {
			return CNPJ;
		}
		if (nome.equalsIgnoreCase("NIRF")) {
			return NIRF;
		}
		throw new ErroInternoException("Tipo de NI não existente: " + nome);
	}

	/**
	 * These codes must stay in step with getCodigo: 1 is CPF, 2 is CNPJ and 3 is NIRF.
	 */
	public static TipoIdentificacao ofCodigo(final int numero) {
		switch (numero) {
			case 1 :
				return CPF;
			case 2 :
				return CNPJ;
			case 3 :
				return NIRF;
			default :
				throw new ErroInternoException("Tipo de NI não existente: " + numero);
		}
	}

	/**
	 * Retorna o código numérico do tipo de identificação.
	 * 
	 * @return o código numérico do tipo de identificação.
	 */
	public final int getCodigo() {
		// Types are matched by their localized names, not by identity. If two message texts were
		// equal, the first match would win.
		if (nome.equals(TipoIdentificacao.CPF.nome)) {
			return 1;
		}
		if (nome.equals(TipoIdentificacao.CNPJ.nome)) {
			return 2;
		}
		if (nome.equals(TipoIdentificacao.NIRF.nome)) {
			return 3;
		}
		throw new ErroInternoException("Tipo de NI não existente: " + nome);
	}

	/**
	 * Completa o número com zeros à esquerda até o tamanho do tipo de identificação.
	 * 
	 * @param numero uma sequencia de dígitos representando o número de identificação (CPF, CNPJ ou NIRF).
	 * @return a sequencia de dígitos completada com zeros à esquerda.
	 */
	public final String preencherZeros(final String numero) {
		// The target lengths are 11 for CPF, 14 for CNPJ and 8 for NIRF.
		return Misc.preencherComZerosAEsquerda(numero, tamanho);
	}

	/**
	 * Monta o número de identificação de acordo com o número e a máscara correspondente.
	 * 
	 * @param numero uma sequencia de dígitos representando o número de identificação (CPF, CNPJ ou NIRF).
	 * @return o texto com o número de identificação formatado de acordo com a máscara.
	 */
	public final String aplicarMascara(final String numero) {
		final StringBuffer mascarado = new StringBuffer();

		// Each placeholder character in the mask consumes the next digit, and every other mask
		// character is copied as is. For placeholder X, mask XX-X with number 123 gives 12-3. The
		// number needs at least as many characters as the mask has placeholders, or charAt throws;
		// extra digits are ignored.
		for (int i = 0, j = 0; i < mascara.length(); i++ ) {
			final char c = mascara.charAt(i);
			if (c == digitoMascara) {
				mascarado.append(numero.charAt(j++ ));
			} else {
				mascarado.append(c);
			}
		}

		return mascarado.toString();
	}

	/**
	 * This is initialized after the three constants above, so the constructor must not read it;
	 * there it would still be '\0'.
	 */
	private static final char digitoMascara = MensagensReceitanet
			.getCaractere("mascara.identificacao.digito");
}
