package serpro.receitanet;

import java.io.IOException;

/**
 * Subclasse de ReceitanetException indicando uma exceção de E/S
 */
public final class FileReadException extends ReceitanetException {
	public FileReadException() {
		super();
	}

	public FileReadException(String msg, IOException cause) {
		super(msg,cause);
	}
}
