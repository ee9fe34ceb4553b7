package serpro.receitanet.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fluxo que entrega apenas os primeiros bytes de outro fluxo.
 */
public final class PrefixInputStream extends FilterInputStream {

	private long restante;

	/**
	 * @param in fluxo original.
	 * @param tamanho quantidade de bytes do início de <code>in</code> que serão lidos.
	 */
	public PrefixInputStream(final InputStream in, final long tamanho) {
		super(in);
		this.restante = tamanho;
	}

	@Override
	public int read() throws IOException {
		if (this.restante <= 0) {
			return -1;
		}
		final int b = super.read();
		if (b != -1) {
			this.restante--;
		}
		return b;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (this.restante <= 0) {
			return -1;
		}
		final int lidos = super.read(b, off, (int) Math.min(len, this.restante));
		if (lidos > 0) {
			this.restante -= lidos;
		}
		return lidos;
	}

	@Override
	public long skip(final long n) throws IOException {
		final long pulados = super.skip(Math.min(n, this.restante));
		this.restante -= pulados;
		return pulados;
	}

	@Override
	public int available() throws IOException {
		return (int) Math.min(super.available(), this.restante);
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
