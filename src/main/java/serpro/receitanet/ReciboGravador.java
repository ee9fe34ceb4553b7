package serpro.receitanet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Esta classe grava o dado do comprovante de transmissão ao lado do arquivo transmitido.
 */
public final class ReciboGravador {

	private ArquivoTransmissao destino;

	private TransmissionFlags tipo;

	private byte[] bytes;

	public ReciboGravador(final byte[] bytes, final ArquivoTransmissao destino, final TransmissionFlags tipo) throws IOException {
		// The array is copied, so later changes by the caller do not alter the receipt.
		this.bytes = bytes.clone();
		this.destino = destino;
		this.tipo = tipo;

		// Constructing the object already attaches it to the destination file.
		destino.setRecibo(this);
	}

	/**
	 * Grava o conteúdo do comprovante na pasta do arquivo transmitido, com o nome de recibo informado por ele.
	 */
	public final void salvar() {
		FileOutputStream saida = null;
		try {
			// The receipt is written in the folder of the transmitted file. An existing file with
			// the same name is overwritten.
			final File caminho = new File(destino.getArquivo().getParentFile(), destino.getNomeArquivoRec());
			saida = new FileOutputStream(caminho);
			saida.write(bytes);
			saida.flush();

		} catch (final IOException e) {
			throw new ErroArquivoMensagem("msg.erro.gravacao_recibo", e);
		} finally {
			// Close failures are ignored so they neither replace a write error nor turn a
			// completed write into a failure.
			try {
				if (saida != null) {
					saida.close();
				}
			} catch (final IOException e) {
			}
		}
	}

	/**
	 * Indica se o comprovante foi emitido com multa.
	 * 
	 * @return <code>true</code> se o comprovante é de entrega com multa e <code>false</code> caso contrário.
	 */
	public final boolean isComMulta() {
		return tipo.isFined();
	}

	/**
	 * Retorna o conteúdo do comprovante.
	 * 
	 * @return os dados do comprovante de transmissão.
	 */
	public final byte[] getBytes() {
		return bytes;
	}
}
