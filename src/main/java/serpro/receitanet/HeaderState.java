package serpro.receitanet;

import java.io.File;
import java.io.InputStream;

/**
 * Estado cabeçalho.
 */
final class HeaderState implements ReadState {
	
	/** Contexto a este estado. */
	private VerificadorStream context;
	private InputStream input;
	
	private LinhaReceita block;	// leitor de blocos
	/**
	 * Start of the 10-character field that holds the expected body CRC.
	 */
	private int offset;		// porção do bloco do cabeçalho a ser lida
	
	/**
	 * Construtor de objetos do tipo HeaderState.
	 * @param stream O estado de processamento no qual este estado se encontra.
	 * @param offset O segmento do cabeçalho deste estado.
	 */
	public HeaderState(VerificadorStream stream, int offset) {
		super();
		this.context = stream;
		input = this.context.origem;
		this.offset = offset;
	}
	
	@Override
	public final int read() {
		if(block == null) {
			block = new LinhaReceita(input);
			byte[] posicao = new byte[10];
			// Se o cabeçalho for muito pequeno para possuir o número da posição, o arquivo deve estar danificado (o processamento não prossegue)
			if(block.getConteudo().length < offset + 10) {
				throw new InvalidHeaderException("msg.erro.arquivo_invalido.arquivo_corrompido");
			}
			else {
				// obter o texto que está dentro do header
				for(int i = offset; i < offset + 10; i++) {
					posicao[i-offset] = block.getConteudo()[i];
				}
				String posicao_txt = new String(posicao);
				// obter o número
				try {
					// The 10 characters must parse as a decimal long, so "0000012345" gives 12345.
					// BodyState compares its running CRC with this value.
					context.crcCorpo = Long.parseLong(posicao_txt);
				}
				catch(NumberFormatException e) {
					throw new InvalidHeaderException("msg.erro.arquivo_invalido.arquivo_corrompido");
				}
			}
			String nome;
			// With no file name, the name is the first 8 characters of the NI plus ".DEC". The V2
			// layout is tried before V1.
			if(context.nome == null) {
				ArquivoReceita recibo = ArquivoReceitaV2.criar(block);
				if(recibo == null) {
					recibo = ArquivoReceitaV1.criar(block);
				}
				nome = recibo.getNI().substring(0,8) + ".DEC";
			}
			else {
				File arquivo = new File(context.nome);
				String n = arquivo.getName().toUpperCase();
				// The base name is cut to 8 characters and keeps its extension, so
				// "ABCDEFGHIJ.DEC" becomes "ABCDEFGH.DEC". The name needs a dot and a base of at
				// least 8 characters.
				String nome_arquivo = n.substring(0, n.lastIndexOf('.'));
				String extensao = n.substring(n.lastIndexOf('.'));
				// nome para ser usado na validade da soma-crc
				nome = nome_arquivo.substring(0,8) + extensao;
			}
			// validar o bloco
			block.validarCrcComPrefixo(nome);
			// The header's own CRC is kept in context.total.
			context.total = block.getCrc();
		}
		// enquanto o bloco não terminou, enviar os bytes para o usuário
		if(!block.isFim()) return block.lerByte();
		// se o bloco já terminou, então houve um erro.
		throw new ErroInternoException("EstadoHeader não devia mais ser o estado atual (tentou-se ler com este estado depois do header ter terminado).");
	}

	@Override
	public final ReadState next() {
		// o bloco do cabeçalho ainda não foi lido
		if(block == null) {
			return this;
		}
		// ainda está processando o primeiro bloco
		if(!block.isFim()) {
			return this;
		}
		// terminou de processar o primeiro bloco
		else {
			// The body is read only after every header byte has been consumed.
			return new BodyState(context);
		}
	}

	@Override
	public final int remaining() {
		if(block == null) return 0;
		else return block.getBytesRestantes();
	}

}
