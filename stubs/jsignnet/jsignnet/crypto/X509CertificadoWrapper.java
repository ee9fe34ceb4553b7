// Stand-in da biblioteca jsignnet do fabricante: código próprio, escrito a partir dos chamadores.
package jsignnet.crypto;

import java.awt.Window;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import jsignnet.aplicacao.Hash;

/**
 * Certificado X.509 com a sua cadeia e, quando serve para assinar, a chave privada já aberta.
 */
public class X509CertificadoWrapper {

	private final X509Certificate[] cadeia;
	private final PrivateKey chave;

	/**
	 * @param cadeia cadeia de certificação, começando pelo certificado do titular.
	 * @param chave chave privada do titular, ou <code>null</code> se o certificado não serve para assinar.
	 */
	public X509CertificadoWrapper(final X509Certificate[] cadeia, final PrivateKey chave) {
		this.cadeia = cadeia;
		this.chave = chave;
	}

	/** @return a cadeia de certificação; o primeiro é o certificado do titular. */
	public X509Certificate[] getCadeiaCertificados() {
		return this.cadeia.clone();
	}

	/**
	 * Pede que a senha já informada seja reaproveitada nas próximas assinaturas. No stand-in a chave é aberta com a
	 * senha quando o certificado é escolhido e continua aberta, então a senha sempre é reaproveitada.
	 */
	public void setReutilizarSenha(final boolean reutilizar) {
		// nada a fazer: ver acima
	}

	/**
	 * Assina um digest já calculado: gera um CMS/PKCS#7 SignedData destacado, com a cadeia de certificados e os
	 * atributos assinados, cujo atributo messageDigest é <code>digest</code>.
	 *
	 * @param algoritmo algoritmo com que <code>digest</code> foi calculado; para MESMO_DO_CERTIFICADO vale o
	 *        algoritmo do tamanho do digest (ou, se nenhum tiver esse tamanho, o da assinatura do certificado).
	 * @param senha senha da chave; não usada no stand-in, onde a chave já está aberta.
	 * @param incluirCadeia os chamadores passam <code>true</code>; o stand-in sempre inclui a cadeia.
	 * @param incluirAtributos os chamadores passam <code>true</code>; o stand-in sempre inclui os atributos assinados.
	 * @param janela janela dos diálogos da biblioteca; o stand-in não mostra nenhum.
	 * @return a assinatura codificada em DER.
	 */
	public byte[] assinar(final Hash algoritmo, final byte[] digest, final char[] senha,
			final boolean incluirCadeia, final boolean incluirAtributos, final Window janela) {
		if (this.chave == null) {
			throw new IllegalStateException("Certificado sem chave privada.");
		}
		final Hash hash = escolherHash(algoritmo, digest);
		final String tipoChave = "EC".equals(this.chave.getAlgorithm()) ? "ECDSA" : this.chave.getAlgorithm();
		try {
			final ContentSigner assinador = new JcaContentSignerBuilder(hash.name() + "with" + tipoChave)
					.build(this.chave);
			final CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
			gerador.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digestPronto(digest))
					.build(assinador, this.cadeia[0]));
			gerador.addCertificates(new JcaCertStore(Arrays.asList(this.cadeia)));
			return gerador.generate(new CMSAbsentContent(), false).getEncoded(ASN1Encoding.DER);
		} catch (final OperatorCreationException | GeneralSecurityException | CMSException | IOException e) {
			throw new IllegalStateException("Falha ao assinar com o certificado.", e);
		}
	}

	private Hash escolherHash(final Hash algoritmo, final byte[] digest) {
		if (algoritmo != Hash.MESMO_DO_CERTIFICADO) {
			return algoritmo;
		}
		for (final Hash hash : Hash.values()) {
			if (hash.getTamanho() == digest.length) {
				return hash;
			}
		}
		final String algoritmoCertificado = this.cadeia[0].getSigAlgName().toUpperCase();
		for (final Hash hash : Hash.values()) {
			if (algoritmoCertificado.startsWith(hash.name() + "WITH")) {
				return hash;
			}
		}
		return Hash.SHA256;
	}

	/**
	 * Fornece ao gerador de CMS o digest já calculado em vez de digerir o conteúdo (que é ausente).
	 */
	private static DigestCalculatorProvider digestPronto(final byte[] digest) {
		return algoritmoDigest -> new DigestCalculator() {

			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return algoritmoDigest;
			}

			public OutputStream getOutputStream() {
				return OutputStream.nullOutputStream();
			}

			public byte[] getDigest() {
				return digest.clone();
			}
		};
	}
}
