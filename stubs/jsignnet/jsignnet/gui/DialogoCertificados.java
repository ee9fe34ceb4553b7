// Stand-in da biblioteca jsignnet do fabricante: código próprio, escrito a partir dos chamadores.
package jsignnet.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;

/**
 * Escolha do certificado digital do usuário. No stand-in, oferece os arquivos PKCS#12 (.p12, .pfx) da pasta
 * informada em {@link #setConfigurador(File)} e pede a senha do arquivo escolhido.
 */
public class DialogoCertificados extends JDialog {

	private final JPanel painelLogotipo = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private final JList<File> arquivos = new JList<File>();
	private final JPasswordField senha = new JPasswordField(20);
	private final JButton botaoAjuda = new JButton();
	private final JButton botaoOk = new JButton("OK");
	private Logger logger = Logger.getLogger("jsignnet");
	private File escolhido;

	public DialogoCertificados(final JDialog dono) {
		super(dono, "Seleção de certificado digital", true);
		montar();
	}

	public DialogoCertificados(final JFrame dono) {
		super((Frame) dono, "Seleção de certificado digital", true);
		montar();
	}

	private void montar() {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.arquivos.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.arquivos.setVisibleRowCount(6);
		this.botaoAjuda.setVisible(false);

		final JPanel centro = new JPanel(new BorderLayout(5, 5));
		centro.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		centro.add(new JLabel("Certificados (arquivos PKCS#12):"), BorderLayout.NORTH);
		centro.add(new JScrollPane(this.arquivos), BorderLayout.CENTER);
		final JPanel painelSenha = new JPanel(new FlowLayout(FlowLayout.LEFT));
		painelSenha.add(new JLabel("Senha:"));
		painelSenha.add(this.senha);
		centro.add(painelSenha, BorderLayout.SOUTH);

		final JButton botaoCancelar = new JButton("Cancelar");
		this.botaoOk.addActionListener(e -> {
			this.escolhido = this.arquivos.getSelectedValue();
			dispose();
		});
		botaoCancelar.addActionListener(e -> {
			this.escolhido = null;
			dispose();
		});
		final JPanel botoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		botoes.add(this.botaoAjuda);
		botoes.add(this.botaoOk);
		botoes.add(botaoCancelar);

		getContentPane().add(this.painelLogotipo, BorderLayout.NORTH);
		getContentPane().add(centro, BorderLayout.CENTER);
		getContentPane().add(botoes, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(this.botaoOk);
		pack();
	}

	public void setAjuda(final Action acao, final Icon icone) {
		this.botaoAjuda.setAction(acao);
		if (icone != null) {
			this.botaoAjuda.setIcon(icone);
		}
		this.botaoAjuda.setVisible(true);
		pack();
	}

	public void setLogger(final Logger logger) {
		this.logger = logger;
	}

	public void setLogotipo(final JComponent logotipo) {
		this.painelLogotipo.removeAll();
		this.painelLogotipo.add(logotipo);
		pack();
	}

	public void setBotaoOk(final String texto, final int mnemonico) {
		this.botaoOk.setText(texto);
		this.botaoOk.setMnemonic(mnemonico);
		pack();
	}

	/**
	 * @param pasta pasta onde estão os arquivos PKCS#12 (.p12, .pfx) oferecidos.
	 */
	public void setConfigurador(final File pasta) {
		final File[] encontrados = pasta.listFiles((dir, nome) -> nome.toLowerCase().endsWith(".p12")
				|| nome.toLowerCase().endsWith(".pfx"));
		final File[] lista = encontrados == null ? new File[0] : encontrados;
		Arrays.sort(lista);
		this.arquivos.setListData(lista);
		if (lista.length > 0) {
			this.arquivos.setSelectedIndex(0);
		}
		pack();
	}

	/**
	 * Abre o arquivo PKCS#12 escolhido com a senha digitada.
	 *
	 * @return o certificado com a chave privada e a cadeia, ou <code>null</code> se o usuário cancelou.
	 * @throws JSignException se o arquivo não pôde ser aberto (p.ex. senha incorreta) ou não tem chave privada.
	 */
	public X509CertificadoWrapper getCertificadoSelecionado() throws JSignException {
		if (this.escolhido == null) {
			return null;
		}
		final char[] senhaDigitada = this.senha.getPassword();
		try (InputStream entrada = new FileInputStream(this.escolhido)) {
			final KeyStore repositorio = KeyStore.getInstance("PKCS12");
			repositorio.load(entrada, senhaDigitada);
			final Enumeration<String> apelidos = repositorio.aliases();
			while (apelidos.hasMoreElements()) {
				final String apelido = apelidos.nextElement();
				if (repositorio.isKeyEntry(apelido)) {
					final PrivateKey chave = (PrivateKey) repositorio.getKey(apelido, senhaDigitada);
					final Certificate[] cadeia = repositorio.getCertificateChain(apelido);
					final X509Certificate[] cadeiaX509 = Arrays.copyOf(cadeia, cadeia.length, X509Certificate[].class);
					this.logger.info("Certificado escolhido: " + cadeiaX509[0].getSubjectX500Principal());
					return new X509CertificadoWrapper(cadeiaX509, chave);
				}
			}
			throw new JSignException("O arquivo " + this.escolhido.getName() + " não contém chave privada.");
		} catch (final IOException | GeneralSecurityException e) {
			this.logger.log(Level.WARNING, "Não foi possível abrir o certificado " + this.escolhido.getName(), e);
			throw new JSignException("Senha incorreta ou certificado inválido: " + this.escolhido.getName(), e);
		} finally {
			Arrays.fill(senhaDigitada, '\0');
		}
	}
}
