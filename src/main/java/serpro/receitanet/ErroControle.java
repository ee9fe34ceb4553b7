/*
 * Exception built from a message key, with optional arguments, cause or numeric code, all passed
 * to ReceitanetException.
 */
package serpro.receitanet;

import javax.crypto.BadPaddingException;

public final class ErroControle extends ReceitanetException {

	public ErroControle() {}

	public ErroControle(String chave) {
		super(chave);
	}

	public ErroControle(String chave, BadPaddingException causa) {
		super(chave, causa);
	}

	public ErroControle(String chave, String[] argumentos, Throwable causa) {
		super(chave, argumentos, causa);
	}

	/**
	 * Only this constructor assigns a code, through setCodigo after the parent constructor has
	 * run.
	 */
	public ErroControle(final String chave, final Exception causa, final int codigo) {
		super(chave, causa);
		setCodigo(codigo);
	}
}
