/*
 * Reads a source stream through a chain of read states, starting with a HeaderState built from the
 * limit, and feeds every byte returned into a running MD5 digest. When a read returns -1, the
 * digest of a copy is stored for getMd5Resultado.
 */
package serpro.receitanet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lombok.SneakyThrows;

public final class VerificadorStream extends InputStream {

	public VerificadorStream(final BufferedInputStream origem, final String nome, final int limite) {
		this(origem, limite);
		if (nome == null) {
			throw new NullPointerException();
		}
		// Names shorter than 12 characters are rejected. The source and MD5 checks have already
		// run in the delegated constructor.
		if (nome.length() < 12) {
			throw new InvalidHeaderException("msg.erro.arquivo_invalido.nome_invalido").comDetalhe(nome);
		}
		this.nome = nome;
	}

	public VerificadorStream(final InputStream origem, final int limite) {
		if (origem == null) {
			throw new NullPointerException();
		}
		try {
			this.md5 = MessageDigest.getInstance("MD5");
		} catch (final NoSuchAlgorithmException e) {
			throw new ErroInternoException("erro.imp.falta_algoritmo.md5");
		}
		this.origem = origem;
		this.etapa = new HeaderState(this, limite);
	}

	public final int read() throws IOException {
		// Asks the current state for the state that should serve this byte, so states can hand
		// over between bytes.
		this.etapa = this.etapa.next();
		final int byteLido;
		if ((byteLido = this.etapa.read()) != -1) {
			this.md5.update((byte) byteLido);
		} else {
			// Digesting a clone leaves md5 intact. Until the end is reached, getMd5Resultado
			// returns null.
			this.md5Resultado = copiaMd5().digest();
		}
		return byteLido;
	}
	
	public final int available() {
		return this.etapa.remaining();
	}
	
	/**
	 * Fecha o stream de origem.
	 */
	@SneakyThrows
	public final void close() throws IOException {
		origem.close();
	}

	public final byte[] getMd5Resultado() {
		return this.md5Resultado;
	}

	public final MessageDigest copiaMd5() {
		try {
			return (MessageDigest) md5.clone();
		} catch (final CloneNotSupportedException e) {
			throw new ErroInternoException(e);
		}
	}

	InputStream origem;
	String nome;
	
	long crcCorpo;
	long total;
	private ReadState etapa;
	private byte[] md5Resultado;
	private MessageDigest md5;

}
