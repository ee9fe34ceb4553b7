package serpro.receitanet.util;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Carrega imagens dos recursos da aplicação.
 */
public final class Imagem {

	private Imagem() {
	}

	/**
	 * @param caminho caminho do recurso no classpath, p.ex. "serpro/receitanet/recursos/ajuda.png".
	 * @return a imagem, ou <code>null</code> se o recurso não existir.
	 */
	public static ImageIcon criar(final String caminho) {
		final URL url = Imagem.class.getClassLoader().getResource(caminho);
		return url == null ? null : new ImageIcon(url);
	}
}
