/*
 * Builds the server environment for development, homologation or production, either from the
 * type's own defaults or from an address and port given to the factory. Each factory with an
 * address checks its arguments before calling a private constructor: a null address throws
 * NullPointerException with a message, and a bad port throws IllegalArgumentException. The getters
 * prefer the stored address and port, and fall back to the TipoAmbiente values when none was
 * given.
 */
package serpro.receitanet;

public class Ambiente {

	public static Ambiente criarDesenvolvimento() {
		return new Ambiente(TipoAmbiente.DESENVOLVIMENTO);
	}

	public static Ambiente criarDesenvolvimento(final String endereco, final int porta) {
		checkNotNull(endereco, "Endereço precisa ser especificado.");
		// Character.MAX_VALUE is 65535, so ports from 0 to 65535 inclusive are accepted. For
		// example, 8080 is stored as the string "8080", while 70000 or -1 throws.
		checkValid(porta >= 0 && porta <= Character.MAX_VALUE, "Porta inválida.");
		return new Ambiente(TipoAmbiente.DESENVOLVIMENTO, endereco, String.valueOf(porta));
	}
	
	private static void checkNotNull(final String o, final String mensagem) {
		if (o == null) {
			throw new NullPointerException(mensagem);
		}
	}

	private static void checkValid(final boolean condicao, final String mensagem) {
		if (condicao == false) {
			throw new IllegalArgumentException(mensagem);
		}
	}	
	
	public static Ambiente criarHomologacao() {
		return new Ambiente(TipoAmbiente.HOMOLOGACAO);
	}
	public static Ambiente criarHomologacao(final String endereco, final int porta) {
		checkNotNull(endereco, "Endereço precisa ser especificado.");
		checkValid(porta >= 0 && porta <= Character.MAX_VALUE, "Porta inválida.");
		return new Ambiente(TipoAmbiente.HOMOLOGACAO, endereco, String.valueOf(porta));
	}

	public static Ambiente criarProducao() {
		return new Ambiente(TipoAmbiente.PRODUCAO);
	}
	public static Ambiente criarProducao(final String endereco, final int porta) {
		checkNotNull(endereco, "Endereço precisa ser especificado.");
		checkValid(porta >= 0 && porta <= Character.MAX_VALUE, "Porta inválida.");
		return new Ambiente(TipoAmbiente.PRODUCAO, endereco, String.valueOf(porta));
	}
	
	private Ambiente(final TipoAmbiente tipo, final String endereco, final String porta) {
		this.tipo = tipo;
		this.endereco = endereco;
		this.porta = porta;
	}

	/**
	 * Leaves endereco and porta null, so both getters fall back to the type's defaults.
	 */
	private Ambiente(TipoAmbiente tipo) {
		this.tipo = tipo;
	}

	public String getNome() {
		return tipo.getDescricao();
	}
	
	public boolean isProducao() {
		return tipo.isProducao();
	}
	
	public String getEnderecoServidor() {
		// A non-null address can only come from one of the factories that take an address, and it
		// overrides the type's address.
		if (endereco != null) {
			return endereco;
		}
		return tipo.getEndereco();
	}
	
	public String getPorta() {
		if (porta != null) {
			return porta;
		}
		return tipo.getPorta();
	}

	private TipoAmbiente tipo;
	private String endereco;
	private String porta;

}
