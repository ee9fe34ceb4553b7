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

	public ErroControle(final String codigoArquivo, final Exception origem, final int status) {
		super(codigoArquivo, origem);
		setCodigo(status);
	}
}
