package serpro.receitanet.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import serpro.receitanet.ReceitanetUtils;

/**
 * Funções auxiliares diversas.
 */
public final class Misc {

	/** Maior número que cabe no campo de controle da RFB (10 dígitos). */
	private static final long MAXIMO_CONTROLE_RFB = 9999999999L;

	private Misc() {
	}

	/**
	 * @return o texto completado com zeros à esquerda até <code>tamanho</code>; inalterado se já for maior.
	 */
	public static String preencherComZerosAEsquerda(final String texto, final int tamanho) {
		final StringBuilder resultado = new StringBuilder(tamanho);
		for (int i = texto.length(); i < tamanho; i++) {
			resultado.append('0');
		}
		return resultado.append(texto).toString();
	}

	public static String removerNaoDigitos(final String texto) {
		return texto.replaceAll("[^0-9]", "");
	}

	/**
	 * Lê o arquivo de configurações <code>recnet.ini</code> da pasta de configuração do Receitanet.
	 *
	 * @return as configurações, ou um conjunto vazio se o arquivo não existir ou não puder ser lido.
	 */
	public static Properties lerRecnetIni() {
		final Properties propriedades = new Properties();
		final File arquivo = new File(ReceitanetUtils.getDiretorioConfig(), "recnet.ini");
		if (arquivo.isFile()) {
			try (InputStream in = new FileInputStream(arquivo)) {
				propriedades.load(in);
			} catch (IOException e) {
				propriedades.clear();
			}
		}
		return propriedades;
	}

	/**
	 * Calcula o hash do fluxo até o seu fim, informando a quantidade de bytes lidos.
	 *
	 * @return o hash, ou <code>null</code> se o usuário cancelou.
	 */
	public static byte[] calcularHash(final String algoritmo, final InputStream in, final IndicadorProgresso progresso)
			throws IOException, NoSuchAlgorithmException {
		final MessageDigest digest = MessageDigest.getInstance(algoritmo);
		final byte[] buffer = new byte[32768];
		long total = 0;
		int lidos;
		while ((lidos = in.read(buffer)) != -1) {
			digest.update(buffer, 0, lidos);
			total += lidos;
			progresso.setProgresso(total);
			if (progresso.foiCancelado()) {
				return null;
			}
		}
		return digest.digest();
	}

	/**
	 * @return <code>true</code> se o número de controle da RFB cabe no campo de 10 dígitos.
	 */
	public static boolean eValidoControleRFB(final long controle) {
		return controle >= 0 && controle <= MAXIMO_CONTROLE_RFB;
	}
}
