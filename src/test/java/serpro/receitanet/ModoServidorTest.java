package serpro.receitanet;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static serpro.receitanet.ServidorEmTeste.numeroRecibo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import serpro.receitanet.gui.MessageDialogs;
import servidor.ServidorReceita;

/**
 * O modo servidor: {@link FabricaReceitanet#criarModoServidor(Ambiente)} e
 * {@link ReceitanetModoServidor#enviarArquivoLegado}, contra o servidor substituto.
 */
class ModoServidorTest {

	/**
	 * Contributor address passed to every send that is meant to pass the IP check; the null case
	 * is tested on its own.
	 */
	private static final String IP = "200.198.10.20";

	/**
	 * Shared by every test. Because the server refuses a second delivery of the same content, each
	 * test writes a declaration with its own NI.
	 */
	private static ServidorReceita servidor;

	/**
	 * Saved in iniciar before any server mode exists, so parar can restore it by reflection.
	 */
	private static MessageDialogs dialogosAntes;

	/**
	 * Saved with getMensagem and restored with definirGlobal, like the installation origin below.
	 */
	private static String progressoAntes;

	private static String instalacaoAntes;

	/**
	 * JUnit gives each test a fresh folder; declaracao writes its files here.
	 */
	@TempDir
	File pasta;

	/** Entregas depois de 01/01/2100 têm multa. */
	@BeforeAll
	static void iniciar() throws Exception {
		dialogosAntes = MessageDialogs.getInstance();
		progressoAntes = MensagensReceitanet.getMensagem("gui.progresso.exibir");
		instalacaoAntes = MensagensReceitanet.getMensagem("receitanet.origem.instalacao");
		// Port 0 lets the system choose a free port, read back through getPorta. Unlike
		// ServidorEmTeste.iniciar, this leaves the global port settings alone, because modo passes
		// the port through the Ambiente.
		servidor = new ServidorReceita(0, true, new SimpleDateFormat("ddMMyyyy").parse("01012100"));
		servidor.iniciar();
	}

	/** O modo servidor troca, para a máquina Java inteira, os diálogos e o progresso: desfaz para os outros testes. */
	@AfterAll
	static void parar() throws Exception {
		servidor.parar();
		// The singleton lives in a private static field, so it is reset by reflection; set(null,
		// …) is used because the field is static.
		final Field instancia = MessageDialogs.class.getDeclaredField("instance");
		instancia.setAccessible(true);
		instancia.set(null, dialogosAntes);
		MensagensReceitanet.definirGlobal("gui.progresso.exibir", progressoAntes);
		MensagensReceitanet.definirGlobal("receitanet.origem.instalacao", instalacaoAntes);
	}

	private static ReceitanetModoServidor modo(final int porta) {
		// A development environment is required here, because configurarParaTeste throws
		// IllegalStateException in production, as the multa test checks.
		return FabricaReceitanet.criarModoServidor(Ambiente.criarDesenvolvimento("127.0.0.1", porta));
	}

	/**
	 * Como num servidor web, cada envio numa thread própria: o modo servidor guarda o endereço e a origem em
	 * variáveis da thread, que não devem passar para os outros testes.
	 */
	private static Retorno enviar(final ReceitanetModoServidor modo, final byte[] arquivo, final Origem origem,
			final String ip) throws Exception {
		// get blocks until the send ends and rethrows any exception from the call wrapped in an
		// ExecutionException, so failures still reach the test.
		final FutureTask<Retorno> envio = new FutureTask<>(() -> modo.enviarArquivoLegado(arquivo, origem, ip));
		new Thread(envio).start();
		return envio.get();
	}

	private byte[] declaracao(final String ni, final boolean corrompida) throws IOException {
		final DeclaracaoTeste declaracao = new DeclaracaoTeste().ni(ni, TipoIdentificacao.CPF);
		if (corrompida) {
			declaracao.quebrarCrcCorpo();
		}
		// Only the bytes are sent; the file on disk exists just because DeclaracaoTeste writes to
		// a folder.
		return Files.readAllBytes(declaracao.gravar(pasta).toPath());
	}

	private static String recibo(final Retorno retorno) {
		// ISO-8859-1 maps each byte to exactly one char, so decoding the receipt never fails.
		final String recibo = new String(retorno.getRecibo(), ISO_8859_1);
		// The number is taken from the message with the pattern "Recibo nº" followed by ten
		// digits; the receipt must carry that same number.
		assertTrue(recibo.contains("RECIBO: " + numeroRecibo(retorno.getMensagem())), recibo);
		return recibo;
	}

	private static void assertFalha(final String mensagem, final Retorno retorno) {
		assertTrue(retorno.isFalha(), retorno.toString());
		assertEquals(mensagem, retorno.getMensagem());
	}

	@Test
	void enviaArquivoLegadoEDevolveORecibo() throws Exception {
		final Retorno retorno = enviar(modo(servidor.getPorta()), declaracao("22233344405", false), Origem.WEB, IP);

		// The deadline is 01/01/2100, so a delivery made today comes back as success without a
		// fine.
		assertTrue(retorno.isSucessoSemMulta(), retorno.toString());
		assertTrue(recibo(retorno).contains("NI: 22233344405"));
	}

	@Test
	void cadaFalhaDoEnvioTemSuaMensagem() throws Exception {
		final ReceitanetModoServidor modo = modo(servidor.getPorta());
		final byte[] valido = declaracao("33344455506", false);
		final byte[] corrompido = declaracao("44455566607", true);
		final int semServidor;
		// Binding port 0 and closing at once yields a port that was free a moment ago, so nothing
		// is expected to be listening there and the connection error can be tested.
		try (ServerSocket livre = new ServerSocket(0)) {
			semServidor = livre.getLocalPort();
		}
		final byte[] repetido = declaracao("66677788800", false);
		// The first delivery of this file succeeds; its receipt number is the one the refusal
		// message must quote.
		final String numero = numeroRecibo(enviar(modo, repetido, Origem.WEB, IP).getMensagem());

		// assertAll runs every case and reports all failures together instead of stopping at the
		// first.
		assertAll(
				() -> assertFalha("O conte\u00fado do arquivo a ser transmitido n\u00e3o foi informado.",
						enviar(modo, new byte[0], Origem.WEB, IP)),
				() -> assertFalha("A origem da transmiss\u00e3o n\u00e3o foi informada.", enviar(modo, valido, null, IP)),
				() -> assertFalha("O IP do contribuinte n\u00e3o foi informado.", enviar(modo, valido, Origem.WEB, null)),
				() -> assertFalha(new MensagemException("msg.erro.arquivo_invalido.arquivo_corrompido").getMessage(),
						enviar(modo, corrompido, Origem.WEB, IP)),
				() -> assertFalha("Arquivo j\u00e1 transmitido anteriormente. Recibo n\u00ba " + numero + ".",
						enviar(modo, repetido, Origem.WEB, IP)),
				() -> assertFalha(new MensagemException("transmissao.erro.conexao").getMessage(),
						enviar(modo(semServidor), valido, Origem.WEB, IP)));
	}

	@Test
	void dataDeTesteChegaAoServidorEDecideAMulta() throws Exception {
		final ConfiguracaoTeste configuracao = new ConfiguracaoTeste();
		// 15/06/2100 10:30:00 is after the server's deadline, so this delivery must carry a fine
		// even though today is before it.
		configuracao.setDataServidor(new SimpleDateFormat("ddMMyyyyHHmmss").parse("15062100103000"));
		final ReceitanetModoServidor modo = modo(servidor.getPorta());
		modo.configurarParaTeste(configuracao);

		// A second origin is used so that the date override, not the origin, is what is exercised.
		final Retorno retorno = enviar(modo, declaracao("55566677708", false), Origem.APP_MOBILE, IP);

		assertTrue(retorno.isSucessoComMulta(), retorno.toString());
		// The receipt's DATA field echoes the configured date in the same ddMMyyyyHHmmss form.
		assertTrue(recibo(retorno).contains("DATA: 15062100103000"));
		assertThrows(IllegalStateException.class, () -> FabricaReceitanet
				.criarModoServidor(Ambiente.criarProducao("127.0.0.1", servidor.getPorta())).configurarParaTeste(configuracao));
	}

	@Test
	void configurarLogEntregaOsRegistrosAoHandlerDado() throws Exception {
		final List<LogRecord> registros = new ArrayList<>();
		final ReceitanetModoServidor modo = modo(servidor.getPorta());
		// The handler only collects records into the list; flush and close have nothing to
		// release.
		modo.configurarLog(Level.ALL, new Handler() {
			@Override
			public void publish(final LogRecord registro) {
				registros.add(registro);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		try {
			// The broken body CRC makes the send fail, and that failure is expected to be logged
			// with its MensagemException.
			assertTrue(enviar(modo, declaracao("66677788809", true), Origem.WEB, IP).isFalha());
		} finally {
			// Turning logging off with a HandlerNulo in finally keeps later sends from writing
			// into this test's list.
			modo.configurarLog(Level.OFF, new HandlerNulo());
		}

		assertTrue(registros.stream().anyMatch(r -> r.getThrown() instanceof MensagemException), registros.toString());
	}
}
