// Stand-in da biblioteca jsignnet do fabricante: código próprio, escrito a partir dos chamadores.
package jsignnet.aplicacao;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;

/**
 * Lê certificados de repositórios.
 */
public final class LeitorCertificados {

	LeitorCertificados() {
	}

	/**
	 * Lê os certificados confiáveis (entradas de certificado) de um repositório JKS e fecha o fluxo.
	 *
	 * @return mapa do apelido (alias) de cada entrada para o seu certificado.
	 */
	public Map<String, X509CertificadoWrapper> getCertificadosConfiaveisJKS(final InputStream entrada,
			final char[] senha) throws JSignException {
		try (InputStream fluxo = entrada) {
			final KeyStore repositorio = KeyStore.getInstance("JKS");
			repositorio.load(fluxo, senha);
			final Map<String, X509CertificadoWrapper> certificados = new LinkedHashMap<String, X509CertificadoWrapper>();
			final Enumeration<String> apelidos = repositorio.aliases();
			while (apelidos.hasMoreElements()) {
				final String apelido = apelidos.nextElement();
				if (repositorio.isCertificateEntry(apelido)) {
					final X509Certificate certificado = (X509Certificate) repositorio.getCertificate(apelido);
					certificados.put(apelido, new X509CertificadoWrapper(new X509Certificate[] {certificado}, null));
				}
			}
			return certificados;
		} catch (final IOException | GeneralSecurityException | ClassCastException e) {
			throw new JSignException("Não foi possível ler o repositório de certificados.", e);
		}
	}
}
