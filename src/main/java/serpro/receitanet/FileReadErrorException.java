/*
 * Signals a file read failure; both constructors use the message key msg.erro.leitura_arquivo, one
 * also keeping the causing IOException.
 */
package serpro.receitanet;

import java.io.IOException;

/**
 * Subclasse de ReceitanetException indicando uma exceção de E/S
 */
public final class FileReadErrorException extends ReceitanetException {
	public FileReadErrorException() {
		super("msg.erro.leitura_arquivo");
	}

	public FileReadErrorException(IOException cause) {
		super("msg.erro.leitura_arquivo", cause);
	}

	/**
	 * Returns this same instance, typed as FileReadErrorException.
	 */
	public final FileReadErrorException getExcecao() {
		return this;
	}
}
