/*
 * Signals a digital signature failure, carrying either the default text "erro.assinatura.digital"
 * or a caller's message, optionally with the cause.
 */
package serpro.receitanet;

import jsignnet.erro.ErroAoLerAssinatura;

/**
 * Indica uma falha de assinatura digital.
 */
public final class DigitalSignatureException extends ReceitanetException {
	
	public DigitalSignatureException() {
		super("erro.assinatura.digital");
	}
	
	public DigitalSignatureException(final String msg) {
		super(msg);
	}

	public DigitalSignatureException(final Exception e) {
		super("erro.assinatura.digital", e);
	}

	/**
	 * Only constructor pairing a custom message with a cause.
	 */
	public DigitalSignatureException(String msg, ErroAoLerAssinatura e) {
		super(msg, e);
	}
}
