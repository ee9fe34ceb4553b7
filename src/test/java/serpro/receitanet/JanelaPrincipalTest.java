/*
 * Drives the main window on the event thread as a user would. Buttons are found by their action
 * name or label, the file chooser is answered by setting its file, and each message dialog is
 * closed by clicking its button. Every test opens a fresh MainFrame and records each window that
 * opens through an AWT listener. After each test all windows are disposed, the server and relay
 * are stopped if they were started, and the changed settings get back their previous values.
 * Waiting is done by polling: a search runs on the event thread every 50 ms until it finds
 * something or the time limit is reached. Clicks are posted without waiting, because they may open
 * modal dialogs.
 */
package serpro.receitanet;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static serpro.receitanet.MensagensReceitanet.getMensagem;
import static serpro.receitanet.ServidorEmTeste.numeroRecibo;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.FocusTraversalPolicy;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import serpro.receitanet.gui.AboutDialog;
import serpro.receitanet.gui.MainFrame;
import serpro.receitanet.gui.ReceitanetApp;
import servidor.ServidorReceita;

/**
 * Os trabalhos da janela do programa ({@link MainFrame}), usados como o usuário os usa: os botões são achados
 * pela ação, o seletor de arquivos e as mensagens são respondidos daqui. Precisa de um display (Xvfb).
 * Fica no pacote dos ajudantes {@link DeclaracaoTeste} e {@link ServidorEmTeste}; da janela só usa o que é público.
 */
@Timeout(120)
class JanelaPrincipalTest {

	/**
	 * Upper limit for each polling wait, for the help thread's join and for the second process to
	 * end.
	 */
	private static final long ESPERA_MS = 30_000;

	/** Configurações que os testes mudam e que voltam ao valor anterior no fim de cada um. */
	private static final String[] CONFIGURACOES = { "teste.nao_exibir_mensagens", "transmissao.servidor.porta",
			"transmissao.sped.servidor.porta" };

	@TempDir
	File pasta;

	/**
	 * Values of CONFIGURACOES read before each test, written back in fecharJanelas.
	 */
	private final Map<String, String> anteriores = new HashMap<>();

	/**
	 * Copy-on-write because the listener adds on the event thread while the test thread reads the
	 * list.
	 */
	private final List<Window> abertas = new CopyOnWriteArrayList<>();

	/**
	 * Keeps windows that opened even if they closed before a poll could see them, as the progress
	 * window can.
	 */
	private final AWTEventListener registro = e -> {
		if (e.getID() == WindowEvent.WINDOW_OPENED) {
			abertas.add(((WindowEvent) e).getWindow());
		}
	};

	/**
	 * Null unless the test called iniciarServidor; fecharJanelas checks this before stopping it.
	 */
	private ServidorReceita servidor;

	private ServidorEmTeste.Repasse repasse;

	private MainFrame janela;

	@BeforeEach
	void abrirJanela() throws Exception {
		for (final String chave : CONFIGURACOES) {
			// Read before any change below, so the restore gives back the values from before the
			// test.
			anteriores.put(chave, getMensagem(chave));
		}
		MensagensReceitanet.definirGlobal("teste.nao_exibir_mensagens", "false"); // o programa mostra as mensagens
		// Added before the frame is shown, so the frame's own opening is also recorded.
		Toolkit.getDefaultToolkit().addAWTEventListener(registro, AWTEvent.WINDOW_EVENT_MASK);
		janela = naEdt(() -> {
			final MainFrame frame = new MainFrame();
			frame.setVisible(true);
			return frame;
		});
	}

	@AfterEach
	void fecharJanelas() throws Exception {
		Toolkit.getDefaultToolkit().removeAWTEventListener(registro);
		naEdt(() -> {
			// Every window of the JVM, including dialogs that a failing test left open.
			for (final Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
		if (servidor != null) {
			servidor.parar();
		}
		if (repasse != null) {
			repasse.close();
		}
		// Each saved pair goes back through definirGlobal(key, value).
		anteriores.forEach(MensagensReceitanet::definirGlobal);
	}

	@Test
	void enviarConfirmaMostraOProgressoEORetornoGravaOReciboEReiniciaOPainel() throws Exception {
		iniciarServidor();
		// The declaration is written into pasta, and the receipt is expected there, named after
		// the NI.
		final File arquivo = new DeclaracaoTeste().ni("10120230344", TipoIdentificacao.CPF).gravar(pasta);
		carregar(arquivo);
		// a conexão espera a janela de progresso aparecer: numa transmissão local ela fecharia antes de abrir
		repasse = new ServidorEmTeste.Repasse(servidor, true);

		enviarConfirmando();
		esperar(() -> janelaVisivel(WindowProgressDisplay.class::isInstance));
		// The connection is released only once the progress window has been seen.
		repasse.liberar.countDown();
		final JOptionPane retorno = esperarMensagem(p -> texto(p).startsWith("Arquivo recebido com sucesso."));
		final String mensagem = texto(retorno);
		responder(retorno, null);

		esperarPainelVazio();
		final String numero = numeroRecibo(mensagem);
		// Receipt name: the NI followed by ".REC".
		final File recibo = new File(pasta, "10120230344.REC");
		assertAll(() -> assertEquals(JOptionPane.INFORMATION_MESSAGE, retorno.getMessageType()),
				() -> assertTrue(abertas.stream().anyMatch(WindowProgressDisplay.class::isInstance), "janela de progresso"),
				() -> assertTrue(Files.readString(recibo.toPath(), StandardCharsets.ISO_8859_1)
						.contains("RECIBO: " + numero), "recibo do número mostrado"));
	}

	/** Sem servidor, a mensagem de erro da conexão; cancelada na janela de progresso, a de cancelamento. */
	@Test
	void transmissaoSemServidorOuCanceladaMostraAMensagemEReiniciaOPainel() throws Exception {
		// The port is bound and then released when the try ends, so no server of this test listens
		// on it.
		try (ServerSocket livre = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			MensagensReceitanet.definirGlobal("transmissao.servidor.porta", String.valueOf(livre.getLocalPort()));
		}
		final File semServidor = new DeclaracaoTeste().ni("20230340455", TipoIdentificacao.CPF).gravar(pasta);
		carregar(semServidor);
		enviarConfirmando();
		final JOptionPane erroConexao = esperarMensagem(p -> p.getMessageType() == JOptionPane.ERROR_MESSAGE);
		final String textoConexao = texto(erroConexao);
		responder(erroConexao, null);
		esperarPainelVazio();

		iniciarServidor();
		repasse = new ServidorEmTeste.Repasse(servidor, true);
		final CountDownLatch liberar = repasse.liberar;
		final File cancelado = new DeclaracaoTeste().ni("30340450566", TipoIdentificacao.CPF).gravar(pasta);
		carregar(cancelado);
		enviarConfirmando();
		final Window progresso = esperar(() -> janelaVisivel(WindowProgressDisplay.class::isInstance));
		clicar(naEdt(() -> achar(progresso, JButton.class, b -> "Cancelar".equals(b.getText()))));
		// The wait for the progress window to close comes before the connection is released, so
		// the cancel happens while the connection is still held.
		esperarQue(() -> !naEdt(progresso::isShowing));
		liberar.countDown();
		final JOptionPane erroCancelamento = esperarMensagem(p -> p.getMessageType() == JOptionPane.ERROR_MESSAGE);
		final String textoCancelamento = texto(erroCancelamento);
		responder(erroCancelamento, null);
		esperarPainelVazio();

		// The connection text is compared by its ending, since the dialog may add text before it;
		// both sides are normalised because texto collapses whitespace.
		assertAll(() -> assertTrue(textoConexao.endsWith(normalizar(getMensagem("transmissao.erro.conexao"))), textoConexao),
				() -> assertEquals(normalizar(new CancelamentoException("cancelamento.transmissao").getMessage()),
						textoCancelamento),
				() -> assertFalse(new File(pasta, "20230340455.REC").exists()),
				() -> assertFalse(new File(pasta, "30340450566.REC").exists()));
	}

	@Test
	void caixaDeAssinaturaSoParaArquivoAssinavelELimpaNaReinicializacao() throws Exception {
		// The first check box found in the window's component tree.
		final JCheckBox assinar = naEdt(() -> achar(janela, JCheckBox.class, c -> true)); // versao.bb.linux=false
		final boolean inicial = naEdt(assinar::isEnabled);
		// certificável '0' (posição 115 do cabeçalho): o arquivo não pode ser assinado
		carregar(new DeclaracaoTeste().ni("40450560677", TipoIdentificacao.CPF).alterarCabecalho(115, "0").gravar(pasta));
		final boolean naoAssinavel = naEdt(assinar::isEnabled);
		carregar(new DeclaracaoTeste().ni("50560670788", TipoIdentificacao.CPF).gravar(pasta));
		final boolean assinavel = naEdt(assinar::isEnabled);
		naEdt(() -> {
			assinar.doClick();
			return null;
		});
		final boolean marcada = naEdt(assinar::isSelected);

		// um arquivo que não carrega mostra o erro e reinicia o painel
		final File vazio = Files.createFile(new File(pasta, "12345678909-vazio.DEC").toPath()).toFile();
		clicar(botao("Carregar"));
		escolher(vazio);
		responder(esperarMensagem(p -> p.getMessageType() == JOptionPane.ERROR_MESSAGE), null);
		esperarPainelVazio();

		// The last two assertions read the box after the failed load has reset the panel.
		assertAll(() -> assertFalse(inicial, "sem arquivo"), () -> assertFalse(naoAssinavel, "não assinável"),
				() -> assertTrue(assinavel, "assinável"), () -> assertTrue(marcada),
				() -> assertFalse(naEdt(assinar::isEnabled), "depois da reinicialização"),
				() -> assertFalse(naEdt(assinar::isSelected), "desmarcada na reinicialização"));
	}

	/** Com todos os botões da ordem de foco desativados, voltar o foco (Shift+Tab) não acha nenhum e termina. */
	@Test
	void focoParaTrasComTodosOsBotoesDesativadosTermina() throws Exception {
		// The panel that supplies its own focus order.
		final JPanel painel = naEdt(() -> achar(janela, JPanel.class, JPanel::isFocusTraversalPolicyProvider));
		final AbstractButton carregar = botao("Carregar");
		naEdt(() -> {
			carregar.setEnabled(false);
			botao("Sair").setEnabled(false);
			return null;
		});
		final FocusTraversalPolicy ordem = painel.getFocusTraversalPolicy();
		// Preemptive timeout: if the traversal loops, the test fails after 5 s instead of hanging.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertAll(
				() -> assertNull(ordem.getComponentBefore(painel, carregar)), () -> assertNull(ordem.getLastComponent(painel))));
	}

	/** Sem navegador nesta máquina (Xvfb), cada link e o {@code -ajuda} mostram o endereço da configuração. */
	@Test
	void linksEAjudaMostramOEnderecoDaConfiguracao() throws Exception {
		// Skipped on machines where a browser can be opened, because there the links show no
		// address.
		assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE),
				"esta máquina abre o navegador");
		// Key of each link's label mapped to the key of the address it must show.
		final Map<String, String> links = Map.of("texto.link.ajuda", "apresentacao.url.ajuda", "texto.link.declaracoes",
				"apresentacao.url.declaracoes", "texto.link.informacoes", "apresentacao.url.informacoes",
				"texto.link.ecac", "apresentacao.url.atendimento");
		final Map<String, String> mostrados = new HashMap<>();
		for (final Map.Entry<String, String> link : links.entrySet()) {
			clicar(naEdt(() -> achar(janela, JButton.class, b -> getMensagem(link.getKey()).equals(b.getText()))));
			mostrados.put(link.getValue(), fecharEndereco());
		}
		// Runs main on its own thread so that this thread can close the message it shows; join
		// then waits at most ESPERA_MS.
		final Thread ajuda = new Thread(() -> {
			try {
				ReceitanetApp.main(new String[] { "-ajuda" });
			} catch (final Exception e) {
				throw new IllegalStateException(e);
			}
		});
		ajuda.start();
		final String enderecoAjuda = fecharEndereco();
		ajuda.join(ESPERA_MS);

		assertAll(() -> links.values().forEach(chave -> assertEquals(getMensagem(chave), mostrados.get(chave), chave)),
				() -> assertEquals(getMensagem("apresentacao.url.ajuda"), enderecoAjuda, "-ajuda"),
				() -> assertFalse(ajuda.isAlive(), "-ajuda terminou"));
	}

	@Test
	void sobreMostraVersaoPastaECopyrightEFechaComFecharOuEsc() throws Exception {
		clicar(botao("Sobre"));
		// Cast is safe because the window search matched only AboutDialog instances.
		final AboutDialog sobre = (AboutDialog) esperar(() -> janelaVisivel(AboutDialog.class::isInstance));
		final String versao = naEdt(() -> achar(sobre, JLabel.class, l -> l.getText() != null
				&& l.getText().startsWith(getMensagem("gui.texto.versao.receitanet"))).getText());
		final String comentario = naEdt(() -> achar(sobre, JTextArea.class, t -> true).getText());
		clicar(naEdt(() -> achar(sobre, JButton.class, acao("Fechar"))));
		esperarQue(() -> !naEdt(sobre::isShowing));

		// The same dialog instance is expected to show again.
		clicar(botao("Sobre"));
		esperarQue(() -> naEdt(sobre::isShowing));
		naEdt(() -> { // a ação que a tecla Esc aciona no diálogo
			// Reads the action name bound to Esc and calls that action directly, without sending a
			// key event.
			final Object nome = sobre.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
					.get(KeyStroke.getKeyStroke("ESCAPE"));
			sobre.getRootPane().getActionMap().get(nome).actionPerformed(null);
			return null;
		});
		esperarQue(() -> !naEdt(sobre::isShowing));

		assertAll(() -> assertEquals(getMensagem("gui.texto.versao.receitanet") + "J - Java "
				+ VersaoJavaInfo.getDescricaoJava(), versao),
				() -> assertTrue(comentario.contains(ReceitanetUtils.getDiretorioConfig().getAbsolutePath()), comentario),
				() -> assertTrue(comentario.endsWith(getMensagem("sobre.texto.copyright")), comentario));
	}

	/** Sair pede o fechamento da janela, que encerra o programa (EXIT_ON_CLOSE; aqui trocado para não encerrar o teste). */
	@Test
	void sairFechaAJanelaQueEncerraOPrograma() throws Exception {
		// The original close operation is read before it is changed to DISPOSE_ON_CLOSE, so
		// clicking Sair does not end the test JVM.
		final int operacao = naEdt(janela::getDefaultCloseOperation);
		naEdt(() -> {
			janela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			botao("Sair").doClick();
			return null;
		});
		// Not displayable means the window was disposed by the close.
		assertAll(() -> assertEquals(WindowConstants.EXIT_ON_CLOSE, operacao),
				() -> assertFalse(naEdt(janela::isDisplayable)));
	}

	/**
	 * O programa iniciado duas vezes (JVMs próprias, com o arquivo de batimento numa pasta própria): a primeira abre a
	 * janela e fica aberta; a segunda, enquanto a primeira roda, termina sem janela.
	 */
	@Test
	void segundaExecucaoNaoAbreOutraJanela() throws Exception {
		// The child JVMs get pasta as java.io.tmpdir, so the heartbeat file is written here; a
		// non-empty file shows the first instance is running.
		final File batimento = new File(pasta, "receitanet.tmp");
		final Process primeira = iniciarPrograma("primeira");
		Process segunda = null;
		try {
			esperarQue(() -> batimento.length() > 0);
			segunda = iniciarPrograma("segunda");
			final boolean terminou = segunda.waitFor(ESPERA_MS, MILLISECONDS);
			final Process s = segunda;
			assertAll(() -> assertTrue(terminou, "a segunda ficou aberta"), () -> assertEquals(0, s.exitValue()),
					() -> assertTrue(primeira.isAlive(), "a primeira continua aberta"));
		} finally {
			// Both processes are ended even when an assertion fails; the second is killed at once
			// if it is still alive.
			primeira.destroy();
			primeira.waitFor(10, SECONDS);
			if (segunda != null) {
				segunda.destroyForcibly();
			}
		}
	}

	// ----------------------------------------------------------------- o usuário

	private void iniciarServidor() throws Exception {
		servidor = ServidorEmTeste.iniciar(true, null);
		MensagensReceitanet.definirGlobal("teste.nao_exibir_mensagens", "false");
	}

	private Process iniciarPrograma(final String nome) throws IOException {
		// Same Java, classpath and user.home as the test JVM, with this test's pasta as the
		// temporary folder; output and errors go to nome + ".log".
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + pasta,
				"-Duser.home=" + System.getProperty("user.home"), ReceitanetApp.class.getName())
				.redirectErrorStream(true).redirectOutput(new File(pasta, nome + ".log")).start();
	}

	/** Carregar: escolhe o arquivo no seletor e espera o caminho no campo do painel. */
	private void carregar(final File arquivo) throws Exception {
		clicar(botao("Carregar"));
		escolher(arquivo);
		// The path field is the first text field in the window.
		esperarQue(() -> naEdt(() -> arquivo.getPath().equals(achar(janela, JTextField.class, t -> true).getText())));
	}

	private void escolher(final File arquivo) throws Exception {
		// Waits for any showing window that contains a JFileChooser.
		final Window seletor = esperar(() -> janelaVisivel(w -> achar(w, JFileChooser.class, c -> true) != null));
		naEdt(() -> {
			final JFileChooser chooser = achar(seletor, JFileChooser.class, c -> true);
			chooser.setSelectedFile(arquivo);
			// Selecting the file and approving it stands in for the user's choice and the Open
			// click.
			chooser.approveSelection();
			return null;
		});
	}

	/** Enviar, e "Sim" na confirmação que a versão de homologação pede. */
	private void enviarConfirmando() throws Exception {
		clicar(botao("Enviar"));
		// Matches the confirmation by its exact formatted text, then clicks "Sim".
		responder(esperarMensagem(p -> p.getMessage().equals(MensagensReceitanet.formatarMensagem(
				"dialogo.confirmacao.envio", new Object[] { getMensagem("build.nome") }))), "Sim");
	}

	private void esperarPainelVazio() throws Exception {
		// The panel counts as reset only when Enviar is disabled and the path field is empty.
		esperarQue(() -> naEdt(() -> !botao("Enviar").isEnabled()
				&& achar(janela, JTextField.class, t -> true).getText().isEmpty()));
	}

	/** Responde a mensagem pelo botão de texto dado (null: o único botão) e espera que ela se feche. */
	private static void responder(final JOptionPane mensagem, final String botao) throws Exception {
		// With botao null the filter takes the first button found, which is the only one in a
		// simple message.
		clicar(naEdt(() -> achar(mensagem, JButton.class, b -> botao == null || botao.equals(b.getText()))));
		esperarQue(() -> !naEdt(mensagem::isShowing));
	}

	/** A mensagem que mostra o endereço quando não há navegador: fecha-a e devolve o endereço. */
	private static String fecharEndereco() throws Exception {
		// This dialog's message is an array: the error text first, then a text field holding the
		// address.
		final JOptionPane mensagem = esperarMensagem(p -> p.getMessage() instanceof Object[]);
		final Object[] partes = (Object[]) mensagem.getMessage();
		assertEquals(getMensagem("ajuda.erro.navegador"), partes[0]);
		final String endereco = naEdt(((JTextField) partes[1])::getText);
		responder(mensagem, null);
		return endereco;
	}

	private AbstractButton botao(final String nomeAcao) throws Exception {
		return naEdt(() -> achar(janela, AbstractButton.class, acao(nomeAcao)));
	}

	/** O botão da ação com este nome (Action.NAME). */
	private static <T extends AbstractButton> Predicate<T> acao(final String nome) {
		// Buttons without an Action never match.
		return b -> b.getAction() != null && nome.equals(b.getAction().getValue(Action.NAME));
	}

	/** Clica sem esperar: a ação pode abrir uma janela modal. */
	private static void clicar(final AbstractButton botao) {
		// invokeLater returns at once; invokeAndWait would block until a modal dialog opened by
		// the action was closed.
		SwingUtilities.invokeLater(botao::doClick);
	}

	// ----------------------------------------------------------------- achar e esperar

	private static <T extends Component> T achar(final Component raiz, final Class<T> tipo, final Predicate<T> filtro) {
		// Depth-first search, root before children; it returns the first match or null. The
		// callers here run it inside naEdt.
		if (tipo.isInstance(raiz) && filtro.test(tipo.cast(raiz))) {
			return tipo.cast(raiz);
		}
		if (raiz instanceof Container) {
			for (final Component filho : ((Container) raiz).getComponents()) {
				final T achado = achar(filho, tipo, filtro);
				if (achado != null) {
					return achado;
				}
			}
		}
		return null;
	}

	/**
	 * First showing window, among all windows of the JVM, that passes the filter.
	 */
	private static Window janelaVisivel(final Predicate<Window> filtro) throws Exception {
		return naEdt(() -> {
			for (final Window w : Window.getWindows()) {
				if (w.isShowing() && filtro.test(w)) {
					return w;
				}
			}
			return null;
		});
	}

	private static JOptionPane esperarMensagem(final Predicate<JOptionPane> filtro) throws Exception {
		// The dialog is found first, then the pane is searched inside it again on the event
		// thread.
		final Window dialogo = esperar(() -> janelaVisivel(w -> achar(w, JOptionPane.class, filtro) != null));
		return naEdt(() -> achar(dialogo, JOptionPane.class, filtro));
	}

	/** O texto de uma mensagem simples, com as quebras de linha de UiUtils.wrapText desfeitas. */
	private static String texto(final JOptionPane mensagem) {
		// String.valueOf also handles messages that are not strings.
		return normalizar(String.valueOf(mensagem.getMessage()));
	}

	private static String normalizar(final String texto) {
		// For example "Arquivo\n  recebido " becomes "Arquivo recebido".
		return texto.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Like Callable<Boolean>, but returns a primitive boolean.
	 */
	private interface Condicao {
		boolean vale() throws Exception;
	}

	private static void esperarQue(final Condicao condicao) throws Exception {
		// False becomes null, so esperar keeps polling until the condition holds.
		esperar(() -> condicao.vale() ? Boolean.TRUE : null);
	}

	/** Espera (com prazo) que a busca dê um resultado; nunca espera por uma janela que ninguém fecha. */
	private static <T> T esperar(final Callable<T> busca) throws Exception {
		// Polls every 50 ms, about 600 tries in 30 000 ms, then fails the test; fail throws, so
		// the return is reached only for the generic type.
		final long fim = System.currentTimeMillis() + ESPERA_MS;
		while (System.currentTimeMillis() < fim) {
			final T achado = busca.call();
			if (achado != null) {
				return achado;
			}
			Thread.sleep(50);
		}
		return fail("esperou " + ESPERA_MS + " ms");
	}

	private static <T> T naEdt(final Callable<T> tarefa) throws Exception {
		// Runs directly when already on the event thread, where invokeAndWait cannot be called.
		if (SwingUtilities.isEventDispatchThread()) {
			return tarefa.call();
		}
		final Object[] resultado = new Object[1];
		final Exception[] erro = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				resultado[0] = tarefa.call();
			} catch (final Exception e) {
				erro[0] = e;
			}
		});
		// An exception from the task is rethrown on the calling thread, so the test sees the real
		// error.
		if (erro[0] != null) {
			throw erro[0];
		}
		@SuppressWarnings("unchecked")
		final T t = (T) resultado[0];
		return t;
	}
}
