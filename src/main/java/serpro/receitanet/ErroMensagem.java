package serpro.receitanet;

public final class ErroMensagem extends ReceitanetException {

	public ErroMensagem() {}

	public ErroMensagem(String detailMessage) {
		super(detailMessage);

		mensagem = detailMessage;
	}

	/**
	 * Retorna a mensagem de erro.
	 * 
	 * @return a mensagem de erro.
	 */
	@Override
	public final String getMessage() {
		return mensagem;
	}

	private String mensagem;
}
