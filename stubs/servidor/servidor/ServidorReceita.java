// Substituto do servidor de transmissão da Receita Federal: código próprio, escrito a partir
// do lado cliente do protocolo (serpro.receitanet.Connection e Transmitter), para testes e uso local.
package servidor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Servidor de transmissão substituto: escuta em 127.0.0.1, fala o transporte TLS ou o cifrado com o par de chaves de
 * <code>stubs/servidor/servidor.p12</code> (o certificado é o de <code>recursos/cacerts</code>), confere os arquivos
 * recebidos e devolve os recibos.
 * <p>
 * Uso: <code>new ServidorReceita(0, true, null)</code>, {@link #iniciar()}, {@link #getPorta()}, {@link #parar()}.
 */
public final class ServidorReceita {

	private static final String ARQUIVO_CHAVES = "stubs/servidor/servidor.p12";

	private static final char[] SENHA_CHAVES = "receitanet".toCharArray();

	private static final int PORTA_PADRAO = 3456;

	private final int portaPedida;

	private final boolean tls;

	private final Date prazo;

	/** Recibos já entregues: chave do envio (hash de transmissão e NI) → número do recibo. */
	private final Map<String, String> entregues = new HashMap<>();

	private PrivateKey chavePrivada;

	private SSLContext contextoTls;

	private ServerSocket escuta;

	private Thread escutador;

	/**
	 * @param porta a porta em 127.0.0.1, ou 0 para uma porta livre
	 * @param tls <code>true</code> para o transporte TLS, <code>false</code> para o cifrado
	 * @param prazo o instante depois do qual a entrega tem multa, ou <code>null</code> para nunca
	 */
	public ServidorReceita(final int porta, final boolean tls, final Date prazo) {
		this.portaPedida = porta;
		this.tls = tls;
		this.prazo = prazo;
	}

	/**
	 * Carrega as chaves, abre a porta e passa a atender as conexões em segundo plano, cada uma na sua thread.
	 */
	public void iniciar() throws IOException, GeneralSecurityException {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		final KeyStore chaves = KeyStore.getInstance("PKCS12");
		try (InputStream entrada = new FileInputStream(ARQUIVO_CHAVES)) {
			chaves.load(entrada, SENHA_CHAVES);
		}
		chavePrivada = (PrivateKey) chaves.getKey(chaves.aliases().nextElement(), SENHA_CHAVES);
		if (tls) {
			final KeyManagerFactory gerentes = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			gerentes.init(chaves, SENHA_CHAVES);
			contextoTls = SSLContext.getInstance("TLS");
			contextoTls.init(gerentes.getKeyManagers(), null, null);
		}

		escuta = new ServerSocket(portaPedida, 50, InetAddress.getByName("127.0.0.1"));
		escutador = new Thread(this::escutar, "servidor-receita-" + escuta.getLocalPort());
		escutador.setDaemon(true);
		escutador.start();
	}

	private void escutar() {
		while (!escuta.isClosed()) {
			try {
				final Socket cliente = escuta.accept();
				final Thread atendimento = new Thread(new Atendimento(this, cliente), "atendimento-" + cliente.getPort());
				atendimento.setDaemon(true);
				atendimento.start();
			} catch (final IOException e) {
				if (!escuta.isClosed()) {
					System.err.println("Servidor substituto: " + e);
				}
			}
		}
	}

	/**
	 * @return a porta em que escuta
	 */
	public int getPorta() {
		return escuta.getLocalPort();
	}

	/**
	 * Fecha a porta; as conexões em curso terminam por si.
	 */
	public void parar() throws IOException {
		escuta.close();
	}

	public SSLContext getContextoTls() {
		return contextoTls;
	}

	public PrivateKey getChavePrivada() {
		return chavePrivada;
	}

	Date getPrazo() {
		return prazo;
	}

	/**
	 * @return o número do recibo já entregue para este envio, ou <code>null</code>
	 */
	synchronized String getReciboEntregue(final String chave) {
		return entregues.get(chave);
	}

	synchronized void registrarRecibo(final String chave, final String numero) {
		entregues.put(chave, numero);
	}

	/**
	 * @return a porta da configuração <code>transmissao.servidor.porta</code>, ou 3456 se não houver
	 */
	static int getPortaPadrao() {
		try {
			return Integer.parseInt(ResourceBundle.getBundle("serpro.receitanet.recursos.receitanet")
					.getString("transmissao.servidor.porta").trim());
		} catch (final MissingResourceException | NumberFormatException e) {
			return PORTA_PADRAO;
		}
	}

	/**
	 * Opções: <code>--porta N</code>, <code>--transporte tls|cifrado</code> (padrão tls) e <code>--prazo ddMMyyyy</code>
	 * (entregas depois desse dia têm multa).
	 */
	public static void main(final String[] args) throws Exception {
		int porta = getPortaPadrao();
		boolean tls = true;
		String diaPrazo = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--porta":
				porta = Integer.parseInt(args[i + 1]);
				break;
			case "--transporte":
				if (!args[i + 1].equals("tls") && !args[i + 1].equals("cifrado")) {
					throw new IllegalArgumentException("Transporte deve ser tls ou cifrado: " + args[i + 1]);
				}
				tls = args[i + 1].equals("tls");
				break;
			case "--prazo":
				diaPrazo = args[i + 1];
				break;
			default:
				throw new IllegalArgumentException("Op\u00e7\u00e3o desconhecida: " + args[i]);
			}
		}
		if (args.length % 2 != 0) {
			throw new IllegalArgumentException("Falta o valor da op\u00e7\u00e3o " + args[args.length - 1]);
		}

		final ServidorReceita servidor = new ServidorReceita(porta, tls, diaPrazo == null ? null : lerPrazo(diaPrazo));
		servidor.iniciar();
		System.out.println("Servidor substituto da Receita escutando em 127.0.0.1:" + servidor.getPorta() + " ("
				+ (tls ? "tls" : "cifrado") + (diaPrazo == null ? "" : ", prazo " + diaPrazo) + ")");
		servidor.escutador.join();
	}

	/**
	 * @return o fim do dia <code>ddMMyyyy</code>
	 */
	private static Date lerPrazo(final String dia) throws ParseException {
		final SimpleDateFormat formato = new SimpleDateFormat("ddMMyyyyHHmmss");
		formato.setLenient(false);
		return formato.parse(dia + "235959");
	}
}
