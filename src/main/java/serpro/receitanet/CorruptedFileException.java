package serpro.receitanet;

/**
 * Subclasse de ReceitanetException indicando que o arquivo está corrompido.
 */
public final class CorruptedFileException extends ReceitanetException {
	public CorruptedFileException() {
		super();
	}

	public CorruptedFileException(final String msg) {
		super(msg);
	}
}
