package serpro.receitanet;

/**
 * Subclasse de ReceitanetException indicando que alguma falha ocorreu na classe de controle do receitanet: {@link ControleReceitanet}.
 */
public final class ControleException extends ReceitanetException {
	public ControleException() {
		super();
	}

	public ControleException(final String msg) {
		super(msg);
	}

	public ControleException(String msg, Exception cause) {
		super(msg,cause);
	}
}
