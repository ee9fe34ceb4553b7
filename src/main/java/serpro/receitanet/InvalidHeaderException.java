package serpro.receitanet;

/**
 * Subclasse de ReceitanetException indicando que a estrutura do arquivo está inválida, como um header com problemas.
 */
public final class InvalidHeaderException extends ReceitanetException {
	public InvalidHeaderException() {
		super();
	}

	/**
	 * msg is passed on as the message key, for example
	 * msg.erro.arquivo_invalido.arquivo_corrompido.
	 */
	public InvalidHeaderException(final String msg) {
		super(msg);
	}
}
