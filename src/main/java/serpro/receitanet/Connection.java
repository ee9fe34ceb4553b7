package serpro.receitanet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.SocketFactory;

import serpro.receitanet.util.Conversoes;

/**
 * Conexão com o servidor Receitanet.
 */
public abstract class Connection {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyyHHmmss");
    private String localAddress;
    private int localPort;

    /**
     * Conecta ao servidor especificado.
     * <p>
     * Esta função realiza todo o handshike necessário para que a conexão entre as duas pontas esteja completamente
     * estabelecida antes de retornar.
     *
     * @param host
     *                     o endereço do servidor, seja o IP ou HostName (não deve ser <code>null</code>)
     * @param port
     *                     a porta na qual conectar
     * @param config
     *                     as configurações que serão usadas para determinar qual protocolo de transporte será usado para se
     *                     comunicar com o servidor
     *
     * @return uma instância de <code>Connection</code>, a qual estabelece uma conexão com o servidor utilizando o objeto de
     *         configuração passado por parâmetro.
     *
     * @throws ErroControle
     *                              se não for possível resolver <code>host</code>
     * @throws ErroArquivoMensagem
     *                              se o servidor recusar a conexão
     * @throws LeituraArquivoException
     *                              se o servidor enviar uma resposta desconhecida
     * @throws ErroMensagemPersonalizada
     *                              se a conexão for interrompida antes da resposta do servidor
     */
    public static Connection connect(final String host, final int port, final Configuration config) throws IOException {
        try {
            ReceitanetUtils.verificarNaoNulo(host, "Servidor n\u00e3o informado");
            ReceitanetUtils.verificarNaoNulo(config, "Configura\u00e7\u00e3o n\u00e3o informada");
            final Socket socket = SocketFactory.getDefault().createSocket();
            socket.setSoTimeout(2 * 60 * 1000); // maximum 2 minutes per blocking read
            socket.setReceiveBufferSize(64 * 1024);
            socket.setSendBufferSize(64 * 1024);
            final InetSocketAddress addr = new InetSocketAddress(host, port);
            if (addr.isUnresolved()) {
                throw new ErroControle("transmissao.erro.hostDesconhecido");
            }
            socket.connect(addr);

            // 1. stream type
            socket.getOutputStream().write(1);

            // 2. estimated server time
            {
                final boolean isHomologacao = !config.getEnvironment().isProducao();

                String dateString = "00000000000000";
                if (isHomologacao && config.getTestConfig().isDataServidorRedefinida()) {
                    final Date serverTime = config.getTestConfig().getDataServidor();
                    dateString = DATE_FORMAT.format(serverTime);
                }
                socket.getOutputStream().write(Conversoes.bytesFromString(dateString));
            }

            // 3. read packet type, with timeout
            final int old = socket.getSoTimeout();
            socket.setSoTimeout(10000);
            int packetType;
            try {
                packetType = socket.getInputStream().read();
            } finally {
                socket.setSoTimeout(old);
            }

            switch (packetType) {
            case -1:
                throw new ErroMensagemPersonalizada("transmissao.erro.interrupcao", true);

            // 4. connection rejected...
            case 0: {
                final int size = socket.getInputStream().read();
                String message;
                if (size != 0) {
                    final byte[] buffer = new byte[size];
                    final int read = socket.getInputStream().read(buffer);
                    socket.close();
                    message = Conversoes.stringFromBytes(buffer, 0, read);
                } else {
                    socket.close();
                    message = MensagensReceitanet.getMensagem("transmissao.erro.conexao");
                }
                if (message.length() >= 5 && message.charAt(4) == '.') {
                    throw new ErroArquivoMensagem(message.substring(5), false).comDetalhe("O c\u00f3digo de erro informado \u00e9 " +
                            message.substring(0, 4));
                }

                throw new ErroArquivoMensagem(message, false);
            }

            // 5. server response for SSL protocol
            case 69: {
                try {
                    int off = 0;
                    final int len = 14; // skip the remaining 14 bytes of the response
                    while (off != len) {
                        off += socket.getInputStream().skip(len - off);
                    }

                    final Connection connection = new SslConnection(socket, config);
                    connection.localAddress = socket.getLocalAddress().getHostAddress();
                    connection.localPort = socket.getLocalPort();
                    return connection;
                } catch (final GeneralSecurityException e) {
                    final IOException ex = new IOException(e.getMessage());
                    ex.initCause(e);
                    throw ex;
                }
            }

            // 5. server response for encrypted protocol
            case 103: {
                int off = 0;
                final int len = 14; // skip the remaining 14 bytes of the response
                while (off != len) {
                    off += socket.getInputStream().skip(len - off);
                }

                final Connection connection = new EncryptedConnection(socket);
                connection.localAddress = socket.getLocalAddress().getHostAddress();
                connection.localPort = socket.getLocalPort();
                return connection;
            }

            // 6. connection if unknown type of protocol
            default: {
                throw new LeituraArquivoException("Protocolo de transporte desconhecido");
            }
            }
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Obtem o endereço local ao qual esta conexão pertence.
     *
     * @return o endereço local
     */
    public final String getLocalAddress() {
        return this.localAddress;
    }

    /**
     * Obtem a porta local na qual esta conexão está vinculada.
     *
     * @return o número da porta local
     */
    public final int getLocalPort() {
        return this.localPort;
    }

    /**
     * Obtem o endereço de MAC da interface local utilizada para enviar e receber pacotes para e deste host. O formato do MAC
     * retornado é partes de um byte em hexadecimal, maiúsculas, separadas por traços.
     *
     * @return o endereço MAC
     */
    public final String getMacAddress() {
        try {
            if (this.localAddress == null) {
                throw new IllegalStateException("N\u00e3o \u00e9 poss\u00edvel obter o MAC antes de se conectar");
            }

            byte[] macAddress;
            try {
                final InetAddress addr = InetAddress.getByName(this.localAddress);
                macAddress = NetworkInterface.getByInetAddress(addr).getHardwareAddress();
            } catch (final SocketException e) {
                return null;
            } catch (final UnknownHostException e) {
                return null;
            }

            final StringBuffer mac = new StringBuffer();
            if (macAddress != null) {
                final String code = Conversoes.hexStringFromBytes(macAddress);
                final int length = code.length();

                for (int i = 0; i < length; i += 2) {
                    mac.append(code.substring(i, i + 2));
                    if (i < length - 2) {
                        mac.append('-');
                    }
                }
            }

            return mac.toString().toUpperCase();

            // getByInetAddress retorna null se nenhuma interface possuir o endereço
        } catch (final NullPointerException e) {
            return null;
        }
    }

    /**
     * Escreve um pacote no fluxo de saída desta conexão.
     *
     * @param encrypt
     *                    indica se o conteúdo deve ser cifrado
     * @param type
     *                    o tipo do pacote
     * @param data
     *                    o conteúdo do pacote
     */
    public abstract void writePacket(final boolean encrypt, final byte type, final byte[] data);

    /**
     * Lê um pacote do fluxo de entrada e o retorna. Esta função irá trancar o thread que a estiver chamando até que um
     * pacote possa ser lido.
     *
     * @return o pacote lido
     */
    public abstract byte[] readPacket();

    /**
     * Verifica de existem dados a serem lidos do canal.
     *
     * @return <code>true</code> se existem dados para serem lidos, caso contrário <code>false</code>
     */
    public abstract boolean hasPendingData();

    /** Fecha a conexão. */
    public abstract void close() throws IOException;

    /** Relança a exceção sem exigir sua declaração. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
