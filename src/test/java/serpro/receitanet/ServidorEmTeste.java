package serpro.receitanet;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import servidor.ServidorReceita;

/**
 * Sobe nesta JVM o servidor substituto da Receita (stubs/servidor), numa porta livre, e aponta para
 * ele as configurações de transmissão. O servidor recusa uma segunda entrega do mesmo conteúdo:
 * cada teste transmite um arquivo próprio (outro nome ou NI em DeclaracaoTeste).
 */
final class ServidorEmTeste {

	private ServidorEmTeste() {
	}

	static ServidorReceita iniciar(final boolean tls, final Date prazo) throws Exception {
		final ServidorReceita servidor = new ServidorReceita(0, tls, prazo);
		servidor.iniciar();
		final String porta = String.valueOf(servidor.getPorta());
		MensagensReceitanet.definirGlobal("transmissao.servidor.porta", porta);
		MensagensReceitanet.definirGlobal("transmissao.sped.servidor.porta", porta);
		MensagensReceitanet.definirGlobal("teste.nao_exibir_mensagens", "true");
		return servidor;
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
			liberar = new CountDownLatch(segurar ? 1 : 0);
			socket = new ServerSocket(0, 50, local);
			emSegundoPlano(() -> {
				while (true) {
					final Socket cliente = socket.accept();
					conexoes.incrementAndGet();
					liberar.await(30, TimeUnit.SECONDS);
					final Socket destino = new Socket(local, servidor.getPorta());
					emSegundoPlano(() -> repassar(cliente.getInputStream(), destino));
					emSegundoPlano(() -> repassar(destino.getInputStream(), cliente));
				}
			});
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
			thread.setDaemon(true);
			thread.start();
		}
	}
}
