// Stand-in da biblioteca jsignnet do fabricante: código próprio, escrito a partir dos chamadores.
package jsignnet.erro;

/**
 * Falha de uma operação da biblioteca de assinatura (leitura de certificados, senha, verificação).
 */
public class JSignException extends Exception {

	public JSignException(final String mensagem) {
		super(mensagem);
	}

	public JSignException(final String mensagem, final Throwable causa) {
		super(mensagem, causa);
	}
}
