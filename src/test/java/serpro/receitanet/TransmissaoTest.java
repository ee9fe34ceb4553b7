/*
 * Tests ControleReceitanet.enviarDeclaracao end to end against a ServidorReceita started per test
 * through ServidorEmTeste.iniciar, which also points the global port settings at it. Runs use TLS
 * (flag true) or the ciphered transport (flag false). They cover single and batched sends, fines
 * by deadline and by DataServidor, duplicate refusal, and failures before delivery. Smaller tests
 * cover saving a server file through the file dialog, the progress monitor, reading a message that
 * arrives first, and certificate chain order. Receipts are checked by assertRecibo against the
 * .REC file written beside each declaration, and pararServidor stops whatever server and relay a
 * test left.
 */
package serpro.receitanet;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static serpro.receitanet.ServidorEmTeste.numeroRecibo;
import static serpro.receitanet.ServidorEmTeste.recibo;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servidor.ServidorReceita;
import servidor.Transporte;

/**
 * Transmissão pela biblioteca, {@link Receitanet#enviarDeclaracao}, até o servidor substituto da Receita.
 */
class TransmissaoTest {

	/**
	 * One day in milliseconds: the fine test places the deadline one day back and DataServidor ten
	 * days back.
	 */
	private static final long UM_DIA = TimeUnit.DAYS.toMillis(1);

	@TempDir
	File pasta;

	/**
	 * Left null by tests that start no server, which is why pararServidor checks for null.
	 */
	private ServidorReceita servidor;

	/**
	 * Only set by tests that count connections; closing it stops its accept loop.
	 */
	private ServidorEmTeste.Repasse repasse;

	@AfterEach
	void pararServidor() throws IOException {
		if (servidor != null) {
			servidor.parar();
		}
		if (repasse != null) {
			repasse.close();
		}
	}

	private static int enviar(final File arquivo, final StringBuffer mensagem) {
		// Null parent and NAO_ASSINAR send the file unsigned; the text goes into the buffer and
		// the int is one of the Receitanet result codes.
		return new ControleReceitanet().enviarDeclaracao(null, arquivo, Receitanet.NAO_ASSINAR, mensagem);
	}

	private File declaracao(final String ni) throws IOException {
		// The written file is named after the NI, as the .REC names checked below show;
		// assertRecibo relies on the name before the last dot being the NI.
		return new DeclaracaoTeste().ni(ni, TipoIdentificacao.CPF).gravar(pasta);
	}

	@Test
	void enviaUmaDeclaracaoEGravaORecibo() throws Exception {
		// TLS on and no deadline; the send is expected to be ENVIO_OK with no fine.
		servidor = ServidorEmTeste.iniciar(true, null);
		final File arquivo = declaracao("11122233344");
		final StringBuffer mensagem = new StringBuffer();

		assertEquals(Receitanet.ENVIO_OK, enviar(arquivo, mensagem), mensagem.toString());

		assertTrue(mensagem.toString().startsWith("Arquivo recebido com sucesso. Recibo n\u00ba "), mensagem.toString());
		assertRecibo(arquivo, mensagem.toString());
	}

	@Test
	void arquivoDoServidorVaiParaOArquivoEscolhidoNoDialogo() throws Exception {
		final File arquivo = declaracao("55566677788");
		final MessageWriter escritor = new MessageWriter();
		// A code-3 message whose ARQ field carries the bytes RECUSA; saveFile must write them to
		// the file the user picks.
		escritor.setCode((byte) 3);
		escritor.addLong("SUBTIPO", 0, 1);
		escritor.addLong("LOCAL_ARQ", 1, 1);
		escritor.addField("ARQ", "RECUSA".getBytes());
		escritor.addField("TEXTO", "0001.RECUSA");
		// Plays the user: every 100 ms it looks for a visible JDialog whose first component is a
		// JFileChooser and approves its current selection. approveSelection goes through
		// invokeLater so that Swing is touched only on the event thread.
		final Thread usuario = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				for (final Window janela : Window.getWindows()) {
					if (janela.isShowing() && janela instanceof JDialog dialogo && dialogo.getContentPane().getComponentCount() > 0
							&& dialogo.getContentPane().getComponent(0) instanceof JFileChooser seletor) {
						SwingUtilities.invokeLater(seletor::approveSelection);
					}
				}
				try {
					Thread.sleep(100);
				} catch (final InterruptedException e) {
					return;
				}
			}
		});
		usuario.start();
		try {
			// The preemptive timeout aborts the test after 30 s if no dialog is ever approved. The
			// check below expects the default selection to be the .REC file beside the
			// declaration.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new FileMessage(null, escritor.build())
					.saveFile(new ControleReceitanet().openFile(arquivo, null)));
		} finally {
			// Interrupting ends the loop, either at the flag check or by waking the sleep.
			usuario.interrupt();
		}

		assertEquals("RECUSA", Files.readString(new File(pasta, "55566677788.REC").toPath()));
	}

	@Test
	void monitorFechadoAntesDeComecarTermina() {
		final ProgressMonitor monitor = ProgressMonitor.create(null);
		// Closing before starting must not leave join waiting forever; the 5 s timeout fails the
		// test if it does.
		monitor.close();
		monitor.start();
		try {
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> monitor.join());
		} finally {
			// Closed again in finally so a failed join leaves no monitor running.
			monitor.close();
		}
	}

	@Test
	void enviaVariasDeclaracoesNumaConexao() throws Exception {
		servidor = ServidorEmTeste.iniciar(true, null);
		// With segurar false the latch starts at zero, so connections pass straight through while
		// still being counted.
		repasse = new ServidorEmTeste.Repasse(servidor, false);
		final AtomicInteger conexoes = repasse.conexoes;
		final List<File> arquivos = List.of(declaracao("22233344455"), declaracao("33344455566"),
				declaracao("44455566677"));
		final List<String> mensagens = new ArrayList<>();
		final List<Integer> retornos = new ArrayList<>();

		// One unsigned flag per file; the call fills one message and one return code per file, in
		// file order.
		final int retorno = new ControleReceitanet().enviarDeclaracao(null, arquivos,
				Collections.nCopies(3, Integer.valueOf(Receitanet.NAO_ASSINAR)), mensagens, retornos);

		assertEquals(Receitanet.ENVIO_OK, retorno, mensagens.toString());
		assertEquals(List.of(0, 0, 0), retornos);
		// All three files must travel on a single connection.
		assertEquals(1, conexoes.get(), "conexões");
		assertEquals(3, mensagens.size());
		assertAll(() -> assertRecibo(arquivos.get(0), mensagens.get(0)),
				() -> assertRecibo(arquivos.get(1), mensagens.get(1)),
				() -> assertRecibo(arquivos.get(2), mensagens.get(2)));
	}

	/** O transporte cifrado leva, como o TLS dos testes acima, vários arquivos numa conexão. */
	@Test
	void transporteCifradoLevaAsDeclaracoes() throws Exception {
		// False selects the ciphered transport instead of TLS.
		servidor = ServidorEmTeste.iniciar(false, null);
		final List<File> arquivos = List.of(declaracao("55566677788"), declaracao("66677788899"));
		final List<String> mensagens = new ArrayList<>();
		final List<Integer> retornos = new ArrayList<>();

		final int retorno = new ControleReceitanet().enviarDeclaracao(null, arquivos,
				Collections.nCopies(2, Integer.valueOf(Receitanet.NAO_ASSINAR)), mensagens, retornos);

		assertEquals(Receitanet.ENVIO_OK, retorno, mensagens.toString());
		assertEquals(List.of(0, 0), retornos);
		assertAll(() -> assertRecibo(arquivos.get(0), mensagens.get(0)),
				() -> assertRecibo(arquivos.get(1), mensagens.get(1)));
	}

	/** Em produção cada conexão cifrada tem a sua chave AES: a que vai ao servidor é a que cifra e decifra. */
	@Test
	void transporteCifradoEmProducao() throws Exception {
		servidor = ServidorEmTeste.iniciar(false, null);
		final File arquivo = declaracao("56565656565");
		final StringBuffer mensagem = new StringBuffer();
		final int retorno;
		// Production switches the ciphered transport to a per-connection AES key. The finally sets
		// the flag back to false so later tests run outside production.
		MensagensReceitanet.definirGlobal("build.producao", "true");
		try {
			retorno = enviar(arquivo, mensagem);
		} finally {
			MensagensReceitanet.definirGlobal("build.producao", "false");
		}

		assertEquals(Receitanet.ENVIO_OK, retorno, mensagem.toString());
		assertRecibo(arquivo, mensagem.toString());
	}

	/**
	 * Uma mensagem do servidor que chega antes de o cliente ler (antes de escrever, ou entre duas escritas) é lida
	 * inteira, no TLS e no transporte cifrado.
	 */
	@Test
	void mensagemQueChegaAntesDaLeituraELidaInteira() throws Exception {
		// Both transports are tried. TLS runs with zero and with two writes before the read, the
		// ciphered transport only with two. A fresh server is started each time because its TLS
		// context and key feed servidorQueFalaPrimeiro.
		for (final boolean tls : new boolean[] { true, false }) {
			servidor = ServidorEmTeste.iniciar(tls, null);
			for (final int escritas : tls ? new int[] { 0, 2 } : new int[] { 2 }) {
				try (ServerSocket escuta = servidorQueFalaPrimeiro(servidor)) {
					final Connection conexao = Connection.connect("127.0.0.1", escuta.getLocalPort(),
							new DefaultConfiguration());
					// The pause gives the fake server time to send its packet before the client
					// writes or reads.
					Thread.sleep(300);
					for (int i = 0; i < escritas; i++) {
						conexao.writePacket(true, (byte) 0, new byte[] { 1 });
					}
					final String caso = (tls ? "TLS" : "cifrado") + " com " + escritas + " escritas";
					// The server wrote type 1 with body {6}; readPacket must return it whole as
					// {1, 6} within 5 s.
					assertArrayEquals(new byte[] { 1, 6 },
							assertTimeoutPreemptively(Duration.ofSeconds(5), conexao::readPacket, caso), caso);
					conexao.close();
				}
			}
			servidor.parar();
		}
	}

	/** O servidor só é reconhecido se o certificado da Receita for o seu, o primeiro da cadeia. */
	@Test
	void certificadoDaReceitaSoValeNoInicioDaCadeia() throws Exception {
		final X509Certificate receita = CertificadoServidor.getCertificado();
		// Any certificate from the JDK's trust store serves as the other link in the chain.
		final KeyStore jdk = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"),
				"changeit".toCharArray());
		final X509Certificate outro = (X509Certificate) jdk.getCertificate(jdk.aliases().nextElement());
		final GerenciadorConfiancaServidor gerenciador = new GerenciadorConfiancaServidor(new DefaultConfiguration());

		// Accepted when the Receita certificate is first in the chain, refused when the same two
		// certificates come in the other order.
		assertDoesNotThrow(() -> gerenciador.checkServerTrusted(new X509Certificate[] { receita, outro }, "RSA"));
		assertThrows(CertificateException.class,
				() -> gerenciador.checkServerTrusted(new X509Certificate[] { outro, receita }, "RSA"));
	}

	/**
	 * Um servidor que abre a conexão com o transporte do substituto e logo manda uma mensagem simples (código 6),
	 * antes de o cliente escrever; depois só lê.
	 */
	private static ServerSocket servidorQueFalaPrimeiro(final ServidorReceita servidor) throws Exception {
		// Backlog 1 on loopback: each listener serves the one connection its test opens.
		final ServerSocket escuta = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final Thread thread = new Thread(() -> {
			try (Socket bruto = escuta.accept()) {
				// Uses the stub server's TLS context and private key, so the client handshake is
				// the same as against the real stub.
				final Transporte transporte = Transporte.abrir(bruto, servidor.getContextoTls(),
						servidor.getChavePrivada());
				transporte.escreverPacote(1, new byte[] { 6 });
				while (true) {
					// Keeps draining the client's writes until closing the connection ends the
					// loop with an exception.
					transporte.lerPacote();
				}
			} catch (final Exception e) {
				// conexão encerrada
			}
		});
		thread.setDaemon(true);
		thread.start();
		return escuta;
	}

	/**
	 * Depois do prazo do servidor o recibo tem multa (2); a DataServidor do recnet.ini de homologação chega ao
	 * servidor como a data da entrega e decide a multa no lugar da data de hoje.
	 */
	@Test
	void aMultaSegueOPrazoEADataDoServidor() throws Exception {
		// The deadline is one day in the past, so today's delivery is late and must be fined.
		servidor = ServidorEmTeste.iniciar(false, new Date(System.currentTimeMillis() - UM_DIA));
		final File hoje = declaracao("77788899900");
		final File naData = declaracao("88899900011");
		// Ten days back is before the deadline, so a delivery dated then is on time; the format
		// matches the receipt's DATA field.
		final String dataServidor = new SimpleDateFormat("ddMMyyyyHHmmss")
				.format(new Date(System.currentTimeMillis() - 10 * UM_DIA));
		final StringBuffer mensagemHoje = new StringBuffer();
		final StringBuffer mensagemNaData = new StringBuffer();

		final int retornoHoje = enviar(hoje, mensagemHoje);
		// recnet.ini is written only around the second send and deleted in finally, so no other
		// send reads its DataServidor.
		final File recnetIni = new File(ReceitanetUtils.getDiretorioConfig(), "recnet.ini");
		final int retornoNaData;
		try {
			Files.writeString(recnetIni.toPath(), "DataServidor=" + dataServidor + "\n");
			retornoNaData = enviar(naData, mensagemNaData);
		} finally {
			Files.delete(recnetIni.toPath());
		}

		assertAll(() -> assertEquals(Receitanet.ENVIO_OK_COM_MULTA, retornoHoje, mensagemHoje.toString()),
				() -> assertTrue(mensagemHoje.toString().contains("multa"), mensagemHoje.toString()),
				() -> assertRecibo(hoje, mensagemHoje.toString()),
				() -> assertEquals(Receitanet.ENVIO_OK, retornoNaData, mensagemNaData.toString()),
				() -> assertTrue(recibo(naData).contains("DATA: " + dataServidor), recibo(naData)));
	}

	@Test
	void segundaEntregaDoMesmoArquivoERecusada() throws Exception {
		servidor = ServidorEmTeste.iniciar(true, null);
		final File arquivo = declaracao("99900011122");
		final StringBuffer primeira = new StringBuffer();
		final StringBuffer segunda = new StringBuffer();

		assertEquals(Receitanet.ENVIO_OK, enviar(arquivo, primeira), primeira.toString());
		final String numero = numeroRecibo(primeira.toString());

		// The same file again returns ENVIO_ERRO, with a message that quotes the first receipt's
		// number.
		assertEquals(Receitanet.ENVIO_ERRO, enviar(arquivo, segunda));
		assertEquals("Arquivo j\u00e1 transmitido anteriormente. Recibo n\u00ba " + numero + ".", segunda.toString());
	}

	/** Sem servidor, a mensagem de conexão; com o CRC do corpo quebrado, a de arquivo corrompido, sem conectar. */
	@Test
	void falhasAntesDaEntrega() throws Exception {
		final int portaLivre;
		// Points the port setting at a port that was just released, so the first send finds no
		// server. iniciar and the relay constructor later overwrite that setting.
		try (ServerSocket livre = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			portaLivre = livre.getLocalPort();
		}
		MensagensReceitanet.definirGlobal("transmissao.servidor.porta", String.valueOf(portaLivre));
		final File semServidor = declaracao("12312312312");
		final StringBuffer mensagemSemServidor = new StringBuffer();
		final int retornoSemServidor = enviar(semServidor, mensagemSemServidor);

		servidor = ServidorEmTeste.iniciar(true, null);
		repasse = new ServidorEmTeste.Repasse(servidor, false);
		final AtomicInteger conexoes = repasse.conexoes;
		// The broken body CRC must be caught before any connection; the relay count of zero checks
		// this.
		final File corrompido = new DeclaracaoTeste().ni("32132132132", TipoIdentificacao.CPF).quebrarCrcCorpo()
				.gravar(pasta);
		final StringBuffer mensagemCorrompido = new StringBuffer();
		final int retornoCorrompido = enviar(corrompido, mensagemCorrompido);

		assertAll(() -> assertEquals(Receitanet.ENVIO_ERRO, retornoSemServidor),
				() -> assertTrue(mensagemSemServidor.toString()
						.endsWith(MensagensReceitanet.getMensagem("transmissao.erro.conexao")),
						mensagemSemServidor.toString()),
				() -> assertEquals(Receitanet.ENVIO_ERRO, retornoCorrompido),
				() -> assertTrue(mensagemCorrompido.toString()
						.endsWith(MensagensReceitanet.getMensagem("msg.erro.arquivo_invalido.arquivo_corrompido")),
						mensagemCorrompido.toString()),
				() -> assertEquals(0, conexoes.get(), "conexões"),
				() -> assertFalse(new File(pasta, "32132132132.REC").exists()));
	}

	/** O .REC ao lado do arquivo é o recibo do servidor: o do número da mensagem, para o NI do arquivo. */
	private static void assertRecibo(final File arquivo, final String mensagem) throws IOException {
		// Reads the .REC file beside the declaration; it must show the number from the message and
		// the NI taken from the file name.
		final String recibo = recibo(arquivo);
		final String nome = arquivo.getName();
		assertTrue(recibo.contains("RECIBO: " + numeroRecibo(mensagem)), recibo);
		assertTrue(recibo.contains("NI: " + nome.substring(0, nome.lastIndexOf('.'))), recibo);
	}
}
