package serpro.receitanet;

public final class PacoteSaida extends AbstractTransmission {

	private byte[] dados;

	public PacoteSaida(final Connection conexao) {
		super(conexao);
	}

	@Override
	public final void execute() {
		getOwner().writePacket(true, (byte) 0, dados);
	}

	/*
	 * Envia os dados em um pacote, desde que não excedam o tamanho permitido.
	 */
	public final void enviarPacote(byte[] dados) {
		// Data that fails the size check is rejected before anything is stored or written.
		// Accepted data is kept so execute() can send it again.
		if (!validateArray(dados)) {
			throw new ErroInternoException(
					"Tentativa de criar um pacote com tamanho excessivo: " + dados.length);
		}
		this.dados = dados;
		getOwner().writePacket(true, (byte) 0, dados);
	}
}
