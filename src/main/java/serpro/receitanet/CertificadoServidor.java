package serpro.receitanet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import jsignnet.aplicacao.JSignNet;
import jsignnet.aplicacao.LeitorCertificados;
import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;

/**
 * No processo de conferência da autenticidade do certificado do servidor, o cliente consulta esta classe para obter
 * o certificado específico.
 */
public class CertificadoServidor {
	
	/**
	 * Recupera o certificado do servidor. A função é usada pelo cliente durante a autenticação com o servidor.
	 * 
	 * @return o certificado do servidor.
	 */
	public static X509Certificate getCertificado() {
		// The certificate is read once and kept in a static field. Later calls return that same
		// instance without opening the file again.
		if (certificado == null) {
			InputStream entrada;
			
			// A file under "src" is tried first, then the same path relative to the working
			// directory. The class path resource is used only when neither file exists.
			File alvo = new File("src", "serpro/receitanet/recursos/cacerts");
			if (!alvo.exists()) {
				alvo = new File("serpro/receitanet/recursos/cacerts");
			}
			if (alvo.exists()) {
				try {
					entrada = new FileInputStream(alvo);
				} catch (FileNotFoundException e) {
					throw new ErroInternoException("Certificado do servidor não pode ser conferido.", e);
				}
			} else {
				entrada = CertificadoServidor.class.getClassLoader().getResourceAsStream(
						"serpro/receitanet/recursos/cacerts");
			}
			// getResourceAsStream returns null when the resource is absent, so this check is how a
			// missing class path copy is reported.
			if (entrada == null) {
				throw new ErroInternoException("Certificado do servidor não pode ser conferido.");
			}
			
			certificado = lerCertificado(entrada);
		}
		
		return certificado;
	}
	
	/**
	 * The keystore must hold exactly one trusted entry; zero or several entries are treated as a
	 * corrupted file. Only the first certificate of that entry's chain is returned.
	 */
	private static X509Certificate lerCertificado(InputStream entrada) {
		LeitorCertificados leitor = JSignNet.getLeitorCertificados();
		
		Map certificados;
		try {
			certificados = leitor.getCertificadosConfiaveisJKS(entrada,
					MensagensReceitanet.getMensagem("keystore.senha").toCharArray());
		} catch (final JSignException e) {
			Logger.getLogger("serpro.receitanet").info("Erro ao ler certificado local.".concat(e.toString()));
			throw new LeituraArquivoException("erro.fatal.certificado_servidor", e).comDetalhe(
					"Certificado local corrompido ou indisponível.");
		}
		if (certificados.size() != 1) {
			throw new LeituraArquivoException("erro.fatal.certificado_servidor").comDetalhe(
					"Certificado local corrompido.");
		}
		// The map is raw, so this cast relies on the reader storing X509CertificadoWrapper values.
		final X509CertificadoWrapper certificadoW = (X509CertificadoWrapper) certificados.values().iterator().next();
		return certificadoW.getCadeiaCertificados()[0];
	}
	
	private static volatile TrustManager gerenciadorConfianca;
	
	private static X509Certificate certificado;
	
	private CertificadoServidor() {
		throw new UnsupportedOperationException("Nao instanciar.");
	}
	
	/**
	 * Cria um contexto SSL que confere o certificado do servidor.
	 *
	 * @return o contexto.
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	private static SSLContext criarContextoSsl(Configuration configuracao) throws KeyManagementException,
			NoSuchAlgorithmException {
		// This runs on every call. Security.addProvider does nothing and returns -1 when a
		// provider with that name is already installed.
		try {
			Class<?> provedor = Class.forName("com.sun.net.ssl.internal.ssl.Provider");
			Security.addProvider((Provider) provedor.getDeclaredConstructor().newInstance());
		} catch (NoClassDefFoundError | ClassNotFoundException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			// O provedor é opcional; sem ele, usa-se o padrão da máquina Java.
		}
		
		// One trust manager is created and shared by every later context, so the configuration
		// passed on later calls never replaces the first one.
		if (gerenciadorConfianca == null) {
			gerenciadorConfianca = new GerenciadorConfiancaServidor(configuracao);
		}
		
		final TrustManager[] gerenciadores = new TrustManager[]{gerenciadorConfianca};
		
		final SSLContext contexto = SSLContext.getInstance("TLS");
		contexto.init(null, gerenciadores, null);
		
		return contexto;
	}
	
	/**
	 * Constrói um socket SSL. Também verifica o certificado SSL do servidor, comparando com o certificado reservado
	 * em um arquivo de recursos junto com a aplicação.
	 * 
	 * @param bruto o socket simples.
	 * @param configuracao configuração completa usada para transmissão.
	 * @return o socket SSL criado a partir do socket simples.
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	public static SSLSocket criarSocket(Socket bruto, Configuration configuracao) throws IOException,
			KeyManagementException, NoSuchAlgorithmException {
		
		try {
			Security.setProperty("jdk.tls.disabledAlgorithms",
					Security.getProperty("jdk.tls.disabledAlgorithms").replace("TLSv1, ", ""));
		} catch (SecurityException e) {
			Logger.getLogger("serpro.receitanet").log(Level.WARNING, "Não foi possível habilitar o TLSv1", e);
		}
		
		SSLSocketFactory fabrica = criarContextoSsl(configuracao).getSocketFactory();
		
		// With autoClose set to true, closing the returned SSL socket also closes the plain
		// socket.
		return (SSLSocket) fabrica.createSocket(bruto, bruto.getLocalAddress().getHostName(),
				bruto.getLocalPort(), true);
	}
}
