package serpro.receitanet;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import serpro.receitanet.util.ByteList;
import serpro.receitanet.util.Conversoes;

/**
 * Descriptografa e recupera um array de {@link byte}s a partir de um stream de forma bloqueante em cada
 * {@link #read()}. Cada bloco do stream é precedido de seu tamanho em dois bytes e cifrado separadamente.
 */
final class LeitorCifrado extends FilterInputStream {

	private Criptografia criptografia;

	private ByteList buffer = new ByteList();

	private int posicao = 0;

	/**
	 * Instancia a classe a partir do duto de uma conexão e da criptografia.
	 * 
	 * @param entrada a conexão que providenciará os dados criptografados.
	 * @param criptografia a encapsulação da chave de criptografia.
	 */
	public LeitorCifrado(final InputStream entrada, final Criptografia criptografia) {
		super(entrada);

		if (entrada == null || criptografia == null) {
			throw new NullPointerException();
		}

		this.criptografia = criptografia;
	}

	/**
	 * Retorna o próximo byte decifrado. Quando os dados decifrados se esgotam, lê do stream o próximo bloco cifrado
	 * e o decifra.
	 * 
	 * @return o byte propriamente dito, ou <code>-1</code> se o stream terminar.
	 */
	@Override
	public final int read() throws IOException {
		try {
			if (posicao == buffer.size()) {
				final int msb = in.read();
				if (msb == -1) {
					throw new EOFException();
				}

				final int lsb = in.read();
				if (lsb == -1) {
					throw new EOFException();
				}

				final int tamanho = (int) Conversoes.longFromBytes(new byte[]{(byte) msb, (byte) lsb}, 0, 2);

				final byte[] cifrado = new byte[tamanho];
				for (int i = 0; i < tamanho; ) {
					final int recebido = in.read(cifrado, i, tamanho - i);
					if (recebido == -1) {
						throw new EOFException();
					}
					i += recebido;
				}

				buffer.clear();
				posicao = 0;
				buffer.addAll(criptografia.decifrar(cifrado));
			}

			return buffer.get(posicao ++ ) & 0xFF;

		} catch (final EOFException e) {
			return -1;
		}
	}

	/**
	 * @see #read()
	 */
	@Override
	public final int read(final byte[] destino, final int offset, final int limite) throws IOException {
		for (int i = offset; i < offset + limite; i++ ) {
			final int recebido = read();
			if (recebido == -1 && i == offset) {
				return -1;
			} else if (recebido == -1) {
				return i - offset;
			}

			destino[i] = (byte) (recebido);
		}

		return limite;
	}
}
