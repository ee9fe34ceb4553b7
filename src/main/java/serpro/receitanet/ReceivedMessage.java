/*
 * Received messages: the constructor rejects empty or oversized buffers with ErroGenerico, and
 * execute always throws because the client cannot send them.
 */
package serpro.receitanet;

public abstract class ReceivedMessage extends Request {
	public ReceivedMessage(final Connection connection, final byte[] buffer) {
		super(connection);
		if (!validateArray(buffer))
			throw new ErroGenerico("transmissao.erro.mensagem_desconhecida").comDetalhe(
				"Tamanho de mensagem inválido.");
	}
	
	@Override
	public final void execute() {
		throw new UnsupportedOperationException("Cliente não pode transmitir esta mensagem.");
	}
}
