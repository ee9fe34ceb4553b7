/*
 * Keeps one certificate wrapper and one password in static fields, so every caller in the process
 * shares them through static accessors.
 */
package serpro.receitanet;

import jsignnet.crypto.X509CertificadoWrapper;

public final class CertificateHolder {
	private static X509CertificadoWrapper certificate;
	private static char[] password;

	public static X509CertificadoWrapper getCertificate() { return certificate; }
	public static void setCertificate(X509CertificadoWrapper certificate) { CertificateHolder.certificate = certificate; }
	/**
	 * Returns the stored array itself, so a caller's changes to its characters affect all others.
	 */
	public static char[] getPassword() { return password; }
}
