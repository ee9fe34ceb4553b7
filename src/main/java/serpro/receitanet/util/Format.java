package serpro.receitanet.util;

/**
 * Padrão de mensagem no formato de {@link String#format(String, Object...)}.
 */
public final class Format {

	private final String padrao;

	public Format(final String padrao) {
		this.padrao = padrao;
	}

	public String format(final Object... argumentos) {
		return String.format(this.padrao, argumentos);
	}
}
