/*
 * Decodes a receipt reply from the server and hands its file to a ReciboGravador. The constructor
 * registers the field types, parses once and keeps the receipt type, the signed and extraction
 * flags, the file bytes, the text and the count of receipts still to come; buildReceiptWriter then
 * passes the bytes, the transmitted file and the type to the writer.
 */
package serpro.receitanet;

import java.io.IOException;
import java.util.Map;

public final class ReceiptMessage extends ReceivedMessage {
	private String text;
	private TransmissionFlags receiptType;
	private boolean extracted;
	private boolean signed;
	private boolean hasText;
	private int remainingReceipts = 0 ;
	
	private byte[] file;
	
	public ReceiptMessage(final Connection connection, final byte[] dados) {
		super(connection, dados);
		messageBuilder.defineFieldType("TIPO_REC", 2);
		messageBuilder.defineFieldType("ASSINADO", 6);
		messageBuilder.defineFieldType("EXTRACAO", 6);
		messageBuilder.defineFieldType("ARQUIVO", 1);
		messageBuilder.defineFieldType("TEXTO", 0);
		messageBuilder.defineFieldType("RECIBOS_RESTANTES", 4);
		
		final Map valores = messageBuilder.parse(dados);
		try {
			// TIPO_REC is mandatory: when it is absent the unboxing throws NullPointerException,
			// which becomes the generic invalid-data error, while the optional fields keep false,
			// null or 0.
			receiptType = TransmissionFlags.VALUES[((Long) valores.get("TIPO_REC")).intValue()];
			
			if (valores.containsKey("ASSINADO"))
				signed = ((Boolean) valores.get("ASSINADO")).booleanValue();
			
			if (valores.containsKey("EXTRACAO"))
				extracted = ((Boolean) valores.get("EXTRACAO")).booleanValue();
			
			file = (byte[]) valores.get("ARQUIVO");
			
			text = (String) valores.get("TEXTO");
			// Recorded at parse time so isTextPresent tells callers whether TEXTO arrived.
			hasText = text != null;
			if (valores.containsKey("RECIBOS_RESTANTES")) {
				remainingReceipts = ((Long) valores.get("RECIBOS_RESTANTES")).intValue();				
			}
			
		} catch (final NullPointerException e) {
				throw new ErroGenerico("transmissao.erro.mensagem_desconhecida").comDetalhe(
					"Transmissão cancelada. Dados inválidos recebidos do servidor.");
		}
	}
	
	public final String getText() {
		return text;
	}
	
	public final boolean isTextPresent() {
		return hasText;
	}
	
	public final ReciboGravador buildReceiptWriter(final ArquivoTransmissao fileTransmission) {
		try {
			return new ReciboGravador(file, fileTransmission, receiptType);
		} catch (final IOException e) {
			throw new ErroInternoException("erro.fatal.memoria", e);
		}
	}

	public final int getRemainingReceipts() {
		return remainingReceipts;
	}

}
