package serpro.receitanet;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * O TrustManager para o servidor do Receitanet. Usado para montar o Socket com verificação do certificado correto.
 */
final class GerenciadorConfiancaServidor implements X509TrustManager {
	
	/**
	 * Construtor.
	 * 
	 * @param configuracao o objeto {@link Configuration}
	 */
	public GerenciadorConfiancaServidor(Configuration configuracao) {
		// The assert is checked only when assertions are enabled. Otherwise a null configuration
		// surfaces as a NullPointerException in checkServerTrusted.
		assert configuracao != null;
		
		this.configuracao = configuracao;
	}
	
	@Override
	public final void checkClientTrusted(X509Certificate[] cadeia, String tipoAutenticacao) {}
	
	/**
	 * Valida os certificados recebidos do servidor. Em modo de teste, qualquer certificado é aceito.
	 * 
	 * @param cadeia os certificados usados para autenticação segura.
	 * @param tipoAutenticacao não utilizado.
	 * @throws CertificateException se o servidor não tem um certificado coerente com o que está dentro do aplicativo.
	 */
	@Override
	public final void checkServerTrusted(X509Certificate[] cadeia, String tipoAutenticacao)
			throws CertificateException {
		if (configuracao.isTestMode()) {
			return;
		}

		// An empty chain falls through to the exception. Certificate equality compares the encoded
		// forms, so only a byte-identical certificate is accepted.
		X509Certificate certificado = CertificadoServidor.getCertificado();
		
		// Só o primeiro da cadeia é o certificado cuja chave o servidor provou ter.
		if (cadeia.length > 0 && certificado.equals(cadeia[0])) {
			return;
		}
		
		// Não verificou o certificado.
		throw new CertificateException("Servidor não foi reconhecido.");
	}
	
	/**
	 * Retorna a lista de certificados de confiança.
	 * 
	 * @return um array vazio.
	 */
	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
	
	/*
	 * Configuração da transmissão.
	 */
	private Configuration configuracao;
}
