// Stand-in da biblioteca jsignnet do fabricante: código próprio, escrito a partir dos chamadores.
package jsignnet.aplicacao;

import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Collections;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

import jsignnet.erro.ErroAoLerAssinatura;
import jsignnet.erro.JSignException;

/**
 * Lê e verifica assinaturas CMS/PKCS#7 destacadas, feitas sobre o digest do conteúdo.
 */
public final class ValidadorAssinatura {

	ValidadorAssinatura() {
	}

	/**
	 * @param cms assinatura CMS/PKCS#7.
	 * @return o algoritmo de hashing registrado para o signatário, ou <code>null</code> se não for um dos conhecidos.
	 */
	public Hash getAlgoritmoAssinatura(final byte[] cms) {
		try {
			return Hash.doOid(primeiroSignatario(new CMSSignedData(cms)).getDigestAlgorithmID().getAlgorithm());
		} catch (final CMSException | RuntimeException e) {
			throw new ErroAoLerAssinatura("Assinatura digital ilegível.", e);
		}
	}

	/**
	 * Verifica a assinatura com o certificado que ela contém e confere o digest assinado (atributo messageDigest)
	 * com <code>digest</code>.
	 *
	 * @return <code>true</code> somente se a assinatura é válida para o digest informado.
	 */
	public boolean verificar(final byte[] cms, final byte[] digest) throws JSignException {
		final SignerInformation signatario;
		final X509CertificateHolder certificado;
		try {
			final CMSSignedData lida = new CMSSignedData(cms);
			final SignerInformation original = primeiroSignatario(lida);
			final CMSSignedData comDigest = new CMSSignedData(
					Collections.singletonMap(original.getDigestAlgorithmID().getAlgorithm(), digest), cms);
			signatario = primeiroSignatario(comDigest);
			@SuppressWarnings("unchecked")
			final Collection<X509CertificateHolder> certificados = lida.getCertificates().getMatches(signatario.getSID());
			if (certificados.isEmpty()) {
				throw new JSignException("A assinatura não contém o certificado do signatário.");
			}
			certificado = certificados.iterator().next();
		} catch (final CMSException | RuntimeException e) {
			throw new JSignException("Assinatura digital ilegível.", e);
		}
		try {
			return signatario.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificado));
		} catch (final CMSException e) {
			// digest divergente ou atributos assinados inconsistentes
			return false;
		} catch (final OperatorCreationException | CertificateException e) {
			throw new JSignException("Não foi possível verificar a assinatura digital.", e);
		}
	}

	private static SignerInformation primeiroSignatario(final CMSSignedData cms) throws CMSException {
		final Collection<SignerInformation> signatarios = cms.getSignerInfos().getSigners();
		if (signatarios.isEmpty()) {
			throw new CMSException("Assinatura sem signatário.");
		}
		return signatarios.iterator().next();
	}
}
