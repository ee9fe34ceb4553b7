package serpro.receitanet;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import serpro.receitanet.util.Conversoes;

/**
 * Codifica e escreve um array de {@link byte}s em um stream. Cada bloco cifrado é precedido de seu tamanho em dois
 * bytes.
 */
public final class EscritorCifrado extends FilterOutputStream {

	private Criptografia criptografia;

	/**
	 * Instancia a classe a partir do duto de uma conexão e da criptografia.
	 * 
	 * @param destino a conexão que receberá os dados criptografados.
	 * @param criptografia a encapsulação da chave de criptografia.
	 */
	public EscritorCifrado(final OutputStream destino, final Criptografia criptografia) {
		super(destino);

		if (destino == null || criptografia == null) {
			throw new NullPointerException();
		}

		this.criptografia = criptografia;
	}

	/**
	 * Escrita de um único byte não é suportada.
	 */
	@Override
	public final void write(final int nulo) {
		throw new UnsupportedOperationException("You can't touch this!");
	}

	/**
	 * Codifica e escreve um array de {@link byte}s em um stream.
	 * 
	 * @param origem o array de <code>byte</code>s
	 * @param posicao a posição começando do zero
	 * @param limite o número de <code>byte</code>s que gostaria de copiar.
	 */
	@Override
	public final void write(final byte[] origem, final int posicao, final int limite) throws IOException {

		final byte[] recortado;
		if (limite == origem.length && posicao == 0) {
			recortado = origem;
		} else {
			recortado = new byte[limite];

			System.arraycopy(origem, posicao, recortado, 0, limite);
		}

		final byte[] cifrado = criptografia.cifrar(recortado);

		final byte[] tamanho = Conversoes.bytesFromLong(cifrado.length);
		out.write(tamanho[6]);
		out.write(tamanho[7]);
		out.write(cifrado);
	}
}
