// Substituto do servidor de transmissão da Receita Federal: código próprio, escrito a partir
// do lado cliente do protocolo (serpro.receitanet.Connection, SslConnection, EncryptedConnection,
// Criptografia, LeitorCifrado, EscritorCifrado, PlainChannel e CompressedChannel).
package servidor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * O transporte de uma conexão: a abertura (TLS ou cifrado) e a leitura e escrita de pacotes.
 */
public final class Transporte {

	static final int RESPOSTA_TLS = 69;

	static final int RESPOSTA_CIFRADO = 103;

	static final String FORMATO_DATA = "ddMMyyyyHHmmss";

	private static final String DATA_NAO_INFORMADA = "00000000000000";

	private final Socket socket;

	private final DataInputStream entrada;

	private final OutputStream saida;

	/** Cifra AES dos blocos enviados, ou <code>null</code> em TLS. */
	private final Cipher cifrador;

	private final Date dataServidor;

	private Transporte(final Socket socket, final InputStream entrada, final OutputStream saida, final Cipher cifrador,
			final Date dataServidor) {
		this.socket = socket;
		this.entrada = new DataInputStream(entrada);
		this.saida = saida;
		this.cifrador = cifrador;
		this.dataServidor = dataServidor;
	}

	/**
	 * Faz a abertura do lado do servidor: lê o tipo de fluxo e a data que o cliente supõe, responde o transporte e
	 * estabelece o TLS ou a chave AES do transporte cifrado.
	 *
	 * @param contextoTls o contexto TLS do servidor, ou <code>null</code> para o transporte cifrado
	 * @param chavePrivada a chave privada do certificado do servidor
	 */
	public static Transporte abrir(final Socket bruto, final SSLContext contextoTls, final PrivateKey chavePrivada)
			throws IOException, GeneralSecurityException {
		final DataInputStream entrada = new DataInputStream(bruto.getInputStream());
		final OutputStream saida = bruto.getOutputStream();

		final int tipoFluxo = entrada.read();
		final byte[] data = new byte[14];
		entrada.readFully(data);
		final Date dataServidor = lerData(new String(data, StandardCharsets.ISO_8859_1));
		if (tipoFluxo != 1 || dataServidor == null) {
			recusar(saida, "0001.Abertura de conex\u00e3o inv\u00e1lida.");
			throw new IOException("Abertura inv\u00e1lida: tipo " + tipoFluxo);
		}

		final byte[] resposta = new byte[15];
		resposta[0] = (byte) (contextoTls != null ? RESPOSTA_TLS : RESPOSTA_CIFRADO);
		final byte[] agora = new SimpleDateFormat(FORMATO_DATA).format(new Date()).getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(agora, 0, resposta, 1, 14);
		saida.write(resposta);
		saida.flush();

		if (contextoTls != null) {
			final SSLSocket tls = (SSLSocket) contextoTls.getSocketFactory().createSocket(bruto,
					bruto.getInetAddress().getHostAddress(), bruto.getPort(), true);
			tls.setUseClientMode(false);
			tls.startHandshake();
			return new Transporte(tls, tls.getInputStream(), tls.getOutputStream(), null, dataServidor);
		}

		// O cliente manda, cifrados em RSA com a chave pública do certificado: chave AES (16), IV (16) e o
		// AES de um nonce vazio.
		final byte[] blocoRsa = new byte[128];
		entrada.readFully(blocoRsa);
		final Cipher rsa = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
		rsa.init(Cipher.DECRYPT_MODE, chavePrivada);
		final byte[] aberto = rsa.doFinal(blocoRsa);
		final SecretKeySpec chave = new SecretKeySpec(aberto, 0, 16, "AES");
		final IvParameterSpec iv = new IvParameterSpec(aberto, 16, 16);
		final Cipher cifrador = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cifrador.init(Cipher.ENCRYPT_MODE, chave, iv);
		final Cipher decifrador = Cipher.getInstance("AES/CBC/PKCS5Padding");
		decifrador.init(Cipher.DECRYPT_MODE, chave, iv);
		if (decifrador.doFinal(aberto, 32, aberto.length - 32).length != 0) {
			throw new IOException("Nonce inesperado na abertura cifrada");
		}

		// A resposta: o AES de uma resposta vazia, cifrado com a chave privada (o cliente abre com a pública).
		rsa.init(Cipher.ENCRYPT_MODE, chavePrivada);
		saida.write(rsa.doFinal(cifrador.doFinal(new byte[0])));
		saida.flush();
		return new Transporte(bruto, new EntradaCifrada(entrada, decifrador), saida, cifrador, dataServidor);
	}

	/**
	 * Recusa a conexão: o byte 0, o tamanho da mensagem e a mensagem (<code>NNNN.texto</code>).
	 */
	private static void recusar(final OutputStream saida, final String mensagem) throws IOException {
		final byte[] texto = mensagem.getBytes(StandardCharsets.ISO_8859_1);
		saida.write(0);
		saida.write(texto.length);
		saida.write(texto);
		saida.flush();
	}

	/**
	 * @return a data informada pelo cliente, agora quando ele manda zeros, ou <code>null</code> se for inválida
	 */
	private static Date lerData(final String texto) {
		if (DATA_NAO_INFORMADA.equals(texto)) {
			return new Date();
		}
		final SimpleDateFormat formato = new SimpleDateFormat(FORMATO_DATA);
		formato.setLenient(false);
		try {
			return formato.parse(texto);
		} catch (final ParseException e) {
			return null;
		}
	}

	/**
	 * @return a data do servidor nesta conexão: a que o cliente informou, ou a hora da abertura
	 */
	Date getDataServidor() {
		return dataServidor;
	}

	/**
	 * Define o tempo máximo de espera por dados do cliente (0 = sem limite).
	 */
	void setEspera(final int milissegundos) throws IOException {
		socket.setSoTimeout(milissegundos);
	}

	/**
	 * Lê um pacote, simples (canal 0) ou comprimido (canal 1).
	 *
	 * @return o tipo do pacote seguido do seu conteúdo
	 */
	public byte[] lerPacote() throws IOException {
		final int canal = entrada.read();
		if (canal == -1) {
			throw new EOFException("Conex\u00e3o encerrada pelo cliente");
		}
		if (canal == 0) {
			final int tamanho = entrada.readUnsignedShort();
			final byte[] pacote = new byte[tamanho + 1];
			entrada.readFully(pacote);
			return pacote;
		}
		if (canal != 1) {
			throw new IOException("Canal desconhecido: " + canal);
		}
		final byte[] comprimido = new byte[entrada.readUnsignedShort()];
		final int tamanho = entrada.readUnsignedShort();
		final byte[] pacote = new byte[tamanho + 1];
		pacote[0] = (byte) entrada.readUnsignedByte();
		entrada.readFully(comprimido);
		final Inflater inflater = new Inflater();
		try {
			inflater.setInput(comprimido);
			int lidos = 0;
			while (lidos < tamanho && !inflater.finished()) {
				final int n = inflater.inflate(pacote, 1 + lidos, tamanho - lidos);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				lidos += n;
			}
			if (lidos != tamanho) {
				throw new IOException("Pacote comprimido com " + lidos + " bytes em vez de " + tamanho);
			}
		} catch (final DataFormatException e) {
			throw new IOException("Pacote comprimido inv\u00e1lido", e);
		} finally {
			inflater.end();
		}
		return pacote;
	}

	/**
	 * Escreve um pacote simples (canal 0); no transporte cifrado, como um bloco.
	 */
	public void escreverPacote(final int tipo, final byte[] dados) throws IOException {
		final byte[] pacote = new byte[dados.length + 4];
		pacote[1] = (byte) (dados.length >> 8);
		pacote[2] = (byte) dados.length;
		pacote[3] = (byte) tipo;
		System.arraycopy(dados, 0, pacote, 4, dados.length);
		if (cifrador == null) {
			saida.write(pacote);
		} else {
			final byte[] cifrado;
			try {
				cifrado = cifrador.doFinal(pacote);
			} catch (final GeneralSecurityException e) {
				throw new IOException(e);
			}
			// tamanho e bloco numa só escrita, como o cliente os espera
			final byte[] bloco = new byte[cifrado.length + 2];
			bloco[0] = (byte) (cifrado.length >> 8);
			bloco[1] = (byte) cifrado.length;
			System.arraycopy(cifrado, 0, bloco, 2, cifrado.length);
			saida.write(bloco);
		}
		saida.flush();
	}

	void fechar() {
		try {
			socket.close();
		} catch (final IOException e) {
			// nada a fazer
		}
	}

	/**
	 * Fluxo decifrado do transporte cifrado: cada bloco tem 2 bytes de tamanho e o AES/CBC (reiniciado a cada bloco).
	 */
	private static final class EntradaCifrada extends InputStream {

		private final DataInputStream origem;

		private final Cipher decifrador;

		private byte[] bloco = new byte[0];

		private int posicao;

		EntradaCifrada(final DataInputStream origem, final Cipher decifrador) {
			this.origem = origem;
			this.decifrador = decifrador;
		}

		/**
		 * @return <code>false</code> no fim do fluxo
		 */
		private boolean carregar() throws IOException {
			while (posicao == bloco.length) {
				final int msb = origem.read();
				if (msb == -1) {
					return false;
				}
				final byte[] cifrado = new byte[(msb << 8) | origem.readUnsignedByte()];
				origem.readFully(cifrado);
				try {
					bloco = decifrador.doFinal(cifrado);
				} catch (final GeneralSecurityException e) {
					throw new IOException("Bloco cifrado inv\u00e1lido", e);
				}
				posicao = 0;
			}
			return true;
		}

		@Override
		public int read() throws IOException {
			return carregar() ? bloco[posicao++] & 0xFF : -1;
		}

		@Override
		public int read(final byte[] destino, final int inicio, final int tamanho) throws IOException {
			if (tamanho == 0) {
				return 0;
			}
			if (!carregar()) {
				return -1;
			}
			final int n = Math.min(tamanho, bloco.length - posicao);
			System.arraycopy(bloco, posicao, destino, inicio, n);
			posicao += n;
			return n;
		}
	}
}
