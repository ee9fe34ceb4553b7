package serpro.receitanet;

/**
 * Subclasse de ReceitanetException com uma mensagem para o usuário.
 */
public final class ReceitanetMessageException extends ReceitanetException {
	public ReceitanetMessageException() {
		super();
	}

	/**
	 * msg is passed unchanged to ReceitanetException; this class adds nothing else.
	 */
	public ReceitanetMessageException(final String msg) {
		super(msg);
	}
}
