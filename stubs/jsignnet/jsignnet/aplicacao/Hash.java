// Stand-in da biblioteca jsignnet do fabricante: código próprio, escrito a partir dos chamadores.
package jsignnet.aplicacao;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Algoritmos de hashing usados nas assinaturas.
 */
public enum Hash {

	MD5("MD5", 16, PKCSObjectIdentifiers.md5),
	SHA1("SHA-1", 20, OIWObjectIdentifiers.idSHA1),
	SHA256("SHA-256", 32, NISTObjectIdentifiers.id_sha256),
	SHA384("SHA-384", 48, NISTObjectIdentifiers.id_sha384),
	SHA512("SHA-512", 64, NISTObjectIdentifiers.id_sha512),
	/** O algoritmo de hashing da assinatura do próprio certificado do signatário. */
	MESMO_DO_CERTIFICADO(null, 0, null);

	private final String nomeAlgoritmo;
	private final int tamanho;
	private final ASN1ObjectIdentifier oid;

	private Hash(final String nomeAlgoritmo, final int tamanho, final ASN1ObjectIdentifier oid) {
		this.nomeAlgoritmo = nomeAlgoritmo;
		this.tamanho = tamanho;
		this.oid = oid;
	}

	/**
	 * Calcula o digest do fluxo até o seu fim e o fecha, informando a quantidade de bytes lidos.
	 *
	 * @return o digest, ou <code>null</code> se o progresso foi cancelado.
	 */
	public byte[] geraDigest(final InputStream entrada, final ControleProgresso progresso)
			throws IOException, NoSuchAlgorithmException {
		if (this.nomeAlgoritmo == null) {
			throw new NoSuchAlgorithmException(name());
		}
		final MessageDigest digest = MessageDigest.getInstance(this.nomeAlgoritmo);
		try {
			final byte[] buffer = new byte[32768];
			long total = 0;
			int lidos;
			while ((lidos = entrada.read(buffer)) != -1) {
				digest.update(buffer, 0, lidos);
				total += lidos;
				progresso.valorMudou(total);
				if (progresso.foiCancelado()) {
					return null;
				}
			}
		} finally {
			entrada.close();
		}
		progresso.tarefaTerminou();
		return digest.digest();
	}

	/** @return o nome JCA do algoritmo (p.ex. "SHA-256"), ou <code>null</code> para MESMO_DO_CERTIFICADO. */
	public String getNomeAlgoritmo() {
		return this.nomeAlgoritmo;
	}

	/** @return o tamanho do digest em bytes, ou 0 para MESMO_DO_CERTIFICADO. */
	public int getTamanho() {
		return this.tamanho;
	}

	static Hash doOid(final ASN1ObjectIdentifier oid) {
		for (final Hash hash : values()) {
			if (oid.equals(hash.oid)) {
				return hash;
			}
		}
		return null;
	}
}
