package serpro.receitanet;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import servidor.ServidorReceita;

/**
 * Sobe nesta JVM o servidor substituto da Receita (stubs/servidor), numa porta livre, e aponta para
 * ele as configurações de transmissão. O servidor recusa uma segunda entrega do mesmo conteúdo:
 * cada teste transmite um arquivo próprio (outro nome ou NI em DeclaracaoTeste).
 */
final class ServidorEmTeste {

	/**
	 * Captures exactly ten digits after "Recibo nº ", so a number of any other length makes
	 * numeroRecibo fail its assertion.
	 */
	private static final Pattern NUMERO_RECIBO = Pattern.compile("Recibo n\u00ba (\\d{10})");

	private ServidorEmTeste() {
	}

	/**
	 * Port 0 lets the system pick a free port. Both the ordinary and the SPED port settings point
	 * at it. These settings are global, so each call overrides the previous test's server.
	 */
	static ServidorReceita iniciar(final boolean tls, final Date prazo) throws Exception {
		final ServidorReceita servidor = new ServidorReceita(0, tls, prazo);
		servidor.iniciar();
		final String porta = String.valueOf(servidor.getPorta());
		MensagensReceitanet.definirGlobal("transmissao.servidor.porta", porta);
		MensagensReceitanet.definirGlobal("transmissao.sped.servidor.porta", porta);
		MensagensReceitanet.definirGlobal("teste.nao_exibir_mensagens", "true");
		return servidor;
	}

	/** O número do recibo que a mensagem do servidor anuncia. */
	static String numeroRecibo(final String mensagem) {
		final Matcher m = NUMERO_RECIBO.matcher(mensagem);
		assertTrue(m.find(), "sem número de recibo: " + mensagem);
		return m.group(1);
	}

	/** O recibo (.REC) gravado ao lado do arquivo transmitido. */
	static String recibo(final File arquivo) throws IOException {
		final String nome = arquivo.getName();
		// The name must contain a dot, or substring(0, -1) throws; "a.b.txt" reads "a.b.REC".
		return Files.readString(new File(arquivo.getParentFile(), nome.substring(0, nome.lastIndexOf('.')) + ".REC")
				.toPath(), ISO_8859_1);
	}

	/**
	 * Repasse entre o cliente e o servidor em teste, para onde passa a apontar a porta das configurações: conta as
	 * conexões que o cliente abre e, se pedido, segura cada uma até ser liberada.
	 */
	static final class Repasse implements Closeable {

		final AtomicInteger conexoes = new AtomicInteger();

		final CountDownLatch liberar;

		private final ServerSocket socket;

		Repasse(final ServidorReceita servidor, final boolean segurar) throws IOException {
			final InetAddress local = InetAddress.getByName("127.0.0.1");
			// A count of 0 lets await return at once. With 1, every accepted connection waits for
			// countDown or 30 s, and a timed-out wait still goes on to the server.
			liberar = new CountDownLatch(segurar ? 1 : 0);
			socket = new ServerSocket(0, 50, local);
			// The loop ends only when close() closes the socket; accept then throws and
			// emSegundoPlano swallows it.
			emSegundoPlano(() -> {
				while (true) {
					final Socket cliente = socket.accept();
					// Counted on accept, before the hold, so a connection that is still held
					// already counts.
					conexoes.incrementAndGet();
					liberar.await(30, TimeUnit.SECONDS);
					final Socket destino = new Socket(local, servidor.getPorta());
					// One thread per direction; each closes its output socket when its input
					// reaches end of stream.
					emSegundoPlano(() -> repassar(cliente.getInputStream(), destino));
					emSegundoPlano(() -> repassar(destino.getInputStream(), cliente));
				}
			});
			// Only the ordinary port is redirected; the SPED port still points straight at the
			// server.
			MensagensReceitanet.definirGlobal("transmissao.servidor.porta", String.valueOf(socket.getLocalPort()));
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}

		private static void repassar(final InputStream entrada, final Socket saida) throws IOException {
			try (saida) {
				entrada.transferTo(saida.getOutputStream());
			}
		}

		private interface Tarefa {
			void executar() throws Exception;
		}

		private static void emSegundoPlano(final Tarefa tarefa) {
			final Thread thread = new Thread(() -> {
				try {
					tarefa.executar();
				} catch (final Exception e) {
					// conexão encerrada
				}
			});
			// Daemon, so copies still running after a test never keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}
	}
}
