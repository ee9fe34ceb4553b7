// Stand-in da biblioteca jsignnet do fabricante: código próprio, escrito a partir dos chamadores.
package jsignnet.erro;

/**
 * A assinatura (CMS/PKCS#7) não pôde ser lida. Não verificada: os chamadores a tratam em construtores
 * que não declaram exceções.
 */
public class ErroAoLerAssinatura extends RuntimeException {

	public ErroAoLerAssinatura(final String mensagem, final Throwable causa) {
		super(mensagem, causa);
	}
}
