package serpro.receitanet;

public final class ErroMensagemPersonalizada extends ReceitanetException {

	public ErroMensagemPersonalizada() {}

	public ErroMensagemPersonalizada(String mensagem, boolean personalizada) {
		super(mensagem);
	}

	/**
	 * Retorna o texto desta exceção. Se houver um texto personalizado, ele é usado; caso contrário, a mensagem vem da
	 * chave de exceção.
	 * 
	 * @return o texto desta excepção.
	 */
	@Override
	public final String getMessage() {
		if (mensagem != null) {
			return mensagem;
		} else {
			return super.getMessage();
		}
	}

	private String mensagem;
}
