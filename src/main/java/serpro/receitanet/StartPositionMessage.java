/*
 * Reads a start position from a received buffer: after the base size check, POS_INICIO is
 * registered with the builder, the buffer is parsed, and the resulting Long is stored.
 */
package serpro.receitanet;

import java.util.Map;

public final class StartPositionMessage extends ReceivedMessage {
	
	private static final String startPositionProperty = "POS_INICIO";
	
	private long startPosition;
	
	public StartPositionMessage(final Connection connection, final byte[] dados) {
		super(connection, dados);
		messageBuilder.defineFieldType(startPositionProperty, 5);
		final Map values = messageBuilder.parse(dados);
		
		// When POS_INICIO is missing, unboxing null throws NullPointerException, which is turned
		// into ErroGenerico.
		try {
			startPosition = ((Long) values.get(startPositionProperty)).longValue();
		} catch (final NullPointerException e) {
				throw new ErroGenerico("transmissao.erro.mensagem_desconhecida").comDetalhe(
					"Transmissão cancelada. Dados inválidos recebidos do servidor.");		
		}
	}
	
	public final long getStartPosition() {
		return startPosition;
	}
}
