/*
 * Reads one packet from a Connection and turns it into the Request subtype that its type byte
 * selects.
 */
package serpro.receitanet;

public class LeitorMensagem {

	private Connection conexao;

	public LeitorMensagem(final Connection conexao) {
		if (conexao == null) {
			throw new NullPointerException();
		}
		this.conexao = conexao;
	}

	/**
	 * Retorna a próxima mensagem da conexão.
	 * 
	 * @return uma mensagem do Receitanet.
	 */
	public final Request lerMensagem() {
		final byte[] pacote = conexao.readPacket();

		assert pacote.length > 0;

		// A valid packet has at least two bytes, the marker 1 followed by the type, and anything
		// else is rejected before copying.
		if (pacote.length < 2 || pacote[0] != 1) {
			throw new ErroGenerico("transmissao.erro.mensagem_desconhecida")
					.comDetalhe("Código de mensagem incorreto.");
		}

		final byte[] dados = new byte[pacote.length - 1];
		System.arraycopy(pacote, 1, dados, 0, dados.length);

		// The copy keeps the type byte, so a packet {1, 3, x} gives dados {3, x} and a
		// FileMessage. Type 2 and unlisted values reach the exception below.
		switch (dados[0]) {
			case 1 :
				return new StartPositionMessage(conexao, dados);
			case 3 :
				return new FileMessage(conexao, dados);
			case 4 :
				return new ReceiptMessage(conexao, dados);
			case 5 :
				return new DataRequest(conexao, dados);
			case 6 :
				return new PlainMessage(conexao, dados);
		}

		throw new LeituraArquivoException("transmissao.erro.mensagem_desconhecida");
	}
}
