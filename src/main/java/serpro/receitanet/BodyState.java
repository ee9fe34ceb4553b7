package serpro.receitanet;

import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Estado corpo.
 */
final class BodyState implements ReadState {
	
	/** Contexto a este estado. */
	private VerificadorStream context;
	private InputStream input;
	
	private LinhaReceita block;		// leitor de blocos
	private CRC32 crc;	// soma crc

	public BodyState(VerificadorStream context) {
		super();
		crc = new CRC32();
		this.context = context;
		input = this.context.origem;
	}

	@Override
	public final int read() {
		// Loops until a block has unread bytes. A finished block that is not type 1 is dropped so
		// the next one is read. A finished type-1 block means the body is over, and next() should
		// already have switched to the trailer.
		while(block == null || block.isFim()) {
			if(block == null) {
				block = new LinhaReceita(input);
				block.validarCrc();
				// Both the block content and its stored CRC text go into the running CRC.
				// TrailerState keeps adding to this same sum.
				crc.update(block.getConteudo());
				crc.update(block.getCrcTexto());
			}
			else {
				if(block.isTipo1()) {
					throw new ErroInternoException("Não devia estar neste estado. O corpo da declaração já foi processado.");
				}
				else {
					block = null;
				}
			}
		}
		return block.lerByte();
	}

	@Override
	public final ReadState next() {
		// se ainda não foi iniciado o processamento de corpo
		if(block == null) {
			return this;
		}
		// se o atual já acabou, para de processar
		else if(block.isTipo1() && block.isFim()) {
			// The running CRC is compared with the value HeaderState put in context.crcCorpo, and
			// only once the type-1 block has been fully read.
			if(crc.getValue() != context.crcCorpo) {
				// se o crc não coincide, o arquivo está corrompido
				throw new CorruptedFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
			}
			else {
				// se o crc coincide, prosseguir para o trailer.
				return new TrailerState(context,crc);
			}
		}
		// ainda tem blocos para serem processados
		else {
			return this;
		}
	}

	@Override
	public final int remaining() {
		if(block == null) return 0;
		else return block.getBytesRestantes();
	}

}
