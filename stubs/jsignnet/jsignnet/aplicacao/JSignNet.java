// Stand-in da biblioteca jsignnet do fabricante: código próprio, escrito a partir dos chamadores.
package jsignnet.aplicacao;

/**
 * Ponto de acesso aos serviços da biblioteca.
 */
public final class JSignNet {

	private static final ValidadorAssinatura VALIDADOR = new ValidadorAssinatura();
	private static final LeitorCertificados LEITOR = new LeitorCertificados();

	private JSignNet() {
	}

	public static ValidadorAssinatura getValidadorAssinatura() {
		return VALIDADOR;
	}

	public static LeitorCertificados getLeitorCertificados() {
		return LEITOR;
	}
}
