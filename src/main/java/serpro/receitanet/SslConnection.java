package serpro.receitanet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import serpro.receitanet.util.Format;

/**
 * Conexão com o servidor via SSL, com suporte para canais de comunicação.
 */
final class SslConnection extends BaseConnection implements HandshakeCompletedListener {
    private static final Integer PLAIN_TYPE = Integer.valueOf(0);
    private static final Integer COMPRESSED_TYPE = Integer.valueOf(1);
    private final Map channels;

    private boolean handshakeDone;
    private final InputStream input;
    private final OutputStream output;
    private final SSLSocket socket;
    private int pendingType = -1;

    /**
     * Construtor.
     * <p>
     * Inicializa a instância usando o soquete especificado, negociando os parâmetros SSL com o certificado do servidor. Após
     * a criação, os métodos de read/write podem ser usadas diretamente para obter e enviar dados do servidor.
     *
     * @param socket
     *                 o soquete a ser usado
     * @param config
     *                 a configuração com informações do certificado
     *
     * @throws IOException
     *                              se houver um erro de I/O durante transferência
     * @throws GeneralSecurityException
     *                              se houver um erro na negociação da segurança SSL
     * @throws ErroPadrao
     *                              se o certificado do servidor for rejeitado
     * @throws LeituraArquivoException
     *                              se a negociação SSL falhar por outro motivo
     */
    SslConnection(final Socket socket, final Configuration config) throws IOException, KeyManagementException,
            NoSuchAlgorithmException {
        this.socket = CertificadoServidor.criarSocket(socket, config);
        this.socket.addHandshakeCompletedListener(this);
        try {
            this.socket.startHandshake();
        } catch (final SSLHandshakeException e) {
            if (e.getCause() != null && e.getCause() instanceof CertificateException) {
                throw new ErroPadrao("transmissao.erro.certificado", e.getCause());
            }
            throw new LeituraArquivoException("erro.fatal.conexao", e);
        }
        this.input = this.socket.getInputStream();
        this.output = this.socket.getOutputStream();
        this.channels = new HashMap();
        this.channels.put(PLAIN_TYPE, new PlainChannel(this.input, this.output));
        this.channels.put(COMPRESSED_TYPE, new CompressedChannel(this.input, this.output));
    }

    /** @see Connection#writePacket(boolean,byte,byte[]) */
    @Override
    public final void writePacket(final boolean encrypt, final byte type, final byte[] data) {
        try {
            this.checkIncoming();
            final FramedChannel channel = (FramedChannel) this.channels.get(COMPRESSED_TYPE);
            channel.writePacket(type, data);
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Verifica se existe um pacote pendente, guardando o seu tipo.
     *
     * @throws IOException
     *                          se não for possível consultar ou restaurar o timeout do soquete
     */
    private void checkIncoming() throws IOException {
        if (this.pendingType != -1) {
            return;
        }
        final int time = this.socket.getSoTimeout();
        try {
            this.socket.setSoTimeout(1);
            this.pendingType = this.socket.getInputStream().read();
        } catch (final SocketTimeoutException e) {
            this.pendingType = -1;
        } catch (final IOException e) {
            this.pendingType = -1;
        } finally {
            this.socket.setSoTimeout(time);
        }
    }

    /** Chamado quando o handshike é completado. */
    @Override
    public final void handshakeCompleted(final HandshakeCompletedEvent event) {
        this.handshakeDone = true;
    }

    /** @return o próximo pacote no fluxo */
    @Override
    public final byte[] readPacket() {
        try {
            if (this.pendingType != -1) {
                final int type = this.pendingType;
                this.pendingType = -1;
                if (type == COMPRESSED_TYPE.intValue()) {
                    return this.getChannel(COMPRESSED_TYPE).readPacket();
                } else if (type == PLAIN_TYPE.intValue()) {
                    return this.getChannel(PLAIN_TYPE).readPacket();
                }
                return this.getChannel(type).readPacket();
            }
            return this.getChannel(this.input.read()).readPacket();
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /** @see Connection#hasPendingData() */
    @Override
    public final boolean hasPendingData() {
        if (this.pendingType != -1) {
            return true;
        }
        return false;
    }

    /**
     * Obtém o canal apropriado para o tipo informado.
     *
     * @return o canal apropriado
     */
    private FramedChannel getChannel(final int packetType) {
        Integer type;
        if (packetType == COMPRESSED_TYPE.intValue()) {
            type = COMPRESSED_TYPE;
        } else if (packetType == PLAIN_TYPE.intValue()) {
            type = PLAIN_TYPE;
        } else {
            type = packetType;
        }

        if (this.channels.containsKey(type)) {
            return (FramedChannel) this.channels.get(type);
        }

        final Format mensagem = new Format("Tipo de pacote incorreto: %d");
        throw new ErroGenerico(mensagem.format(packetType));
    }

    /**
     * Fecha a conexão.
     *
     * @throws IOException
     *                          se ocorrer um erro de I/O
     */
    @Override
    public final void close() {
        try {
            this.socket.close();
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /** Relança a exceção sem exigir sua declaração. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
