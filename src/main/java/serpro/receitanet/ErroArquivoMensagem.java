/*
 * Final ReceitanetException subtype whose getMessage returns text stored directly on the instance
 * when present, and otherwise the inherited message.
 */
package serpro.receitanet;

import java.io.IOException;

public final class ErroArquivoMensagem extends ReceitanetException {

	public ErroArquivoMensagem() {}

	public ErroArquivoMensagem(String detailMessage, boolean personalizada) {
		super(detailMessage);

		// Storing the text here makes getMessage return it verbatim instead of deferring to the
		// superclass.
		mensagem = detailMessage;
	}

	/**
	 * Leaves mensagem null, so getMessage falls back to the superclass result.
	 */
	public ErroArquivoMensagem(String detailMessage, IOException cause) {
		super(detailMessage, cause);
	}

	/**
	 * Retorna a mensagem de erro.
	 * 
	 * @return a mensagem de erro.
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
