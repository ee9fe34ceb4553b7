package serpro.receitanet;

public final class PlainMessage extends ReceivedMessage {

	public PlainMessage(final Connection connection, final byte[] dados) {
		super(connection, dados);
		// Não precisa fazer nada.
	}

}
