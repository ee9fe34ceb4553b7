package serpro.receitanet;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Estado rodapé.
 */
final class TrailerState implements ReadState {
	
	/** Contexto a este estado. */
	private VerificadorStream context;
	private InputStream input;
	
	private LinhaReceita block;		// leitor de blocos
	private CRC32 crc;	// soma crc

	/**
	 * Construtor de objetos da classe TrailerState.
	 * @param stream Contexto a este estado.
	 * @param crc A soma CRC do estado que processou o corpo do arquivo.
	 */
	public TrailerState(VerificadorStream stream, CRC32 crc) {
		super();
		this.context = stream;
		this.input = context.origem;
		// This is the CRC instance BodyState filled, so the trailer blocks keep adding to the body
		// sum.
		this.crc = crc;
	}

	@Override
	public final int read() throws IOException {
		while(readBlock() != -1);
		return -1;
	}
	
	/**
	 * Implementação privada do método de leitura.
	 * Este realiza a soma CRC e processa os blocos até o fim do arquivo.
	 * @return Os bytes lidos dos blocos, ou -1 quando o fim do arquivo foi alcançado.
	 * @throws IOException Em caso de uma falha de leitura.
	 * @throws CorruptedFileException Caso a soma CRC não coincida com a armazenada no bloco final.
	 * @throws InvalidHeaderException Caso ainda haja dados depois do bloco final.
	 */
	private int readBlock() throws IOException {
		// enquanto não chega na condição de leitura, ler e processar blocos.
		while(block == null || block.isFim()) {
			if(block == null) {
				block = new LinhaReceita(input);
				// validar blocos
				block.validarCrc();
				// The type-2 block is the final one. Its own content is not added to the CRC.
				if(block.isTipo2()) {
					// no bloco final, a soma CRC acumulada deve coincidir com a armazenada.
					if(crc.getValue() != readStoredCrc()) {
						// se o crc não bate, o arquivo está corrompido.
						throw new CorruptedFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
					}
				}
				else {
					crc.update(block.getConteudo());
					crc.update(block.getCrcTexto());
				}
			}
			else {
				if(block.isTipo2()) {
					// The stream must end right after the final block. Any extra byte is treated
					// as corruption.
					if(input.read() == -1) {
						return -1;
					}
					else {
						throw new InvalidHeaderException("msg.erro.arquivo_invalido.arquivo_corrompido");
					}
				}
				else {
					block = null;
				}
			}
		}
		return block.lerByte();
	}
	
	/**
	 * Extrai a soma CRC armazenada no bloco lido.
	 * @return A soma CRC armazenada nos últimos 10 caracteres do bloco.
	 */
	private long readStoredCrc() {
		byte[] info = new byte[10];
		int tamanho = block.getConteudo().length;
		// The content needs at least 10 bytes, and the last 10 must be decimal digits. Otherwise
		// parsing throws.
		for(int i = tamanho - 10; i < tamanho; i++) {
			info[i-(tamanho-10)] = block.getConteudo()[i];
		}
		String txt = new String(info);
		return Long.parseLong(txt);
	}

	@Override
	public final ReadState next() {
		// Terminal state; it never hands over to another state.
		return this;
	}

	@Override
	public final int remaining() {
		if(block == null) return 0;
		else return block.getBytesRestantes();
	}

}
