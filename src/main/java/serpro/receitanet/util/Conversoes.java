package serpro.receitanet.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Conversões entre texto, números e bytes (um byte por caractere, big-endian).
 */
public final class Conversoes {

	/** Os formatos de arquivo e o protocolo usam um byte por caractere. */
	private static final Charset CHARSET = StandardCharsets.ISO_8859_1;

	private Conversoes() {
	}

	public static byte[] bytesFromString(final String texto) {
		return texto.getBytes(CHARSET);
	}

	public static String stringFromBytes(final byte[] bytes) {
		return new String(bytes, CHARSET);
	}

	public static String stringFromBytes(final byte[] bytes, final int inicio, final int tamanho) {
		return new String(bytes, inicio, tamanho, CHARSET);
	}

	/**
	 * @return os bytes em hexadecimal, dois dígitos (minúsculos) por byte, sem separadores.
	 */
	public static String hexStringFromBytes(final byte[] bytes) {
		final StringBuilder resultado = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			resultado.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
			resultado.append(Character.forDigit(bytes[i] & 0xF, 16));
		}
		return resultado.toString();
	}

	/**
	 * @return os 8 bytes do número, o mais significativo primeiro.
	 */
	public static byte[] bytesFromLong(final long valor) {
		final byte[] resultado = new byte[8];
		for (int i = 7; i >= 0; i--) {
			resultado[i] = (byte) (valor >>> (8 * (7 - i)));
		}
		return resultado;
	}

	/**
	 * @return o número sem sinal formado pelos bytes indicados, o mais significativo primeiro.
	 */
	public static long longFromBytes(final byte[] bytes, final int inicio, final int tamanho) {
		long resultado = 0;
		for (int i = inicio; i < inicio + tamanho; i++) {
			resultado = (resultado << 8) | (bytes[i] & 0xFF);
		}
		return resultado;
	}
}
