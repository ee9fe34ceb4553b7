/*
 * Opens an encrypted session over an already connected socket. The constructor encrypts the nonce
 * with the session keys and packs the key encoding, the IV and that ciphertext. It RSA-encrypts
 * the pack with the public key and sends it, then decrypts the server reply and requires it to
 * equal expectedResponse. After that, reads and writes go through cipher streams shared by a plain
 * channel (key 0) and a compressed channel (key 1). checkIncoming peeks for an incoming type byte
 * with a 1 ms timeout and stores it in hasData and lastType. readPacket then uses that stored byte
 * instead of reading a new one, which keeps frames aligned.
 */
package serpro.receitanet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import serpro.receitanet.util.ByteList;
import serpro.receitanet.util.Conversoes;
import serpro.receitanet.util.Format;

public final class EncryptedConnection extends Connection {
    /**
     * Compared byte for byte with the decrypted server reply in the constructor; any mismatch
     * aborts the connection.
     */
    private byte[] expectedResponse = Conversoes.bytesFromString("");
    private byte[] nonce = Conversoes.bytesFromString("");

    private final InputStream input;
    private final OutputStream output;
    private final Socket socket;
    private final Map channels;
    /**
     * One session cipher used for the handshake and by both cipher streams.
     */
    private Criptografia crypto;

    /**
     * true while checkIncoming holds a type byte already taken from the stream; readPacket must
     * use lastType or the frame would be read one byte off.
     */
    private boolean hasData;
    private int lastType;

    EncryptedConnection(final Socket socket) {
        try {
            this.socket = socket;
            this.crypto = new Criptografia();

            /* Prepara os dados para cifrar. */
            byte[] encrypted = this.crypto.cifrar(this.nonce);
            // Packed in this order: key encoding, IV, encrypted nonce. The whole pack is
            // RSA-encrypted as one block below.
            final ByteList buffer = new ByteList();
            buffer.addAll(this.crypto.getChave().getEncoded());
            buffer.addAll(this.crypto.getIv());
            buffer.addAll(encrypted);

            /* Envia os dados. */
            final PublicKey key = Criptografia.getChavePublica();
            encrypted = Criptografia.cifrarRsa(buffer.toArray(), key);
            this.socket.getOutputStream().write(encrypted);

            /* Verifica a resposta dada pelo servidor. */
            byte[] incoming = new byte[128];
            // The reply is taken with a single read into a 128-byte array, then decrypted with RSA
            // and then with the session cipher.
            this.socket.getInputStream().read(incoming);
            incoming = Criptografia.decifrarRsa(incoming, key);
            incoming = this.crypto.decifrar(incoming);
            // A reply that differs stops the constructor with a certificate error, so no channels
            // are created.
            if (!Arrays.equals(this.expectedResponse, incoming)) {
                throw new ErroPadrao("transmissao.erro.certificado");
            }

            /* Inicializa os canais. */
            this.input = new LeitorCifrado(this.socket.getInputStream(), this.crypto);
            this.output = new EscritorCifrado(this.socket.getOutputStream(), this.crypto);
            this.channels = new HashMap();
            // The keys match the control byte each channel writes first: 0 for PlainChannel and 1
            // for CompressedChannel.
            this.channels.put(0, new PlainChannel(this.input, this.output));
            this.channels.put(1, new CompressedChannel(this.input, this.output));
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /** @see Connection#writePacket(boolean, byte, byte[]) */
    @Override
    public final void writePacket(final boolean encrypt, final byte type, final byte[] data) {
        // Peeks for pending server data before sending, so hasPendingData can report it
        // afterwards.
        this.checkIncoming();
        // Every outgoing packet is sent as a compressed frame on key 1.
        final FramedChannel channel = (FramedChannel) this.channels.get(1);
        channel.writePacket(type, data);
    }

    /** @see Connection#readPacket() */
    @Override
    public final byte[] readPacket() {
        try {
            this.checkIncoming();
            byte[] buffer;
            // With no stored byte, the type is read now under the socket's normal timeout.
            // Otherwise the flag is cleared and the stored type is used: if checkIncoming read 1,
            // the compressed channel reads the rest of the frame.
            if (!this.hasData || this.lastType == -1) {
                buffer = this.getChannel(this.input.read()).readPacket();
            } else {
                this.hasData = false;
                buffer = this.getChannel(this.lastType).readPacket();
            }

            return buffer;
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /** @see Connection#hasPendingData() */
    @Override
    public final boolean hasPendingData() {
        return this.hasData;
    }

    /**
     * Obtém o canal requisitado.
     *
     * @return o canal
     */
    private FramedChannel getChannel(final int packetType) {
        // An unregistered type such as 7 raises ErroGenerico carrying that number.
        if (this.channels.containsKey(packetType)) {
            return (FramedChannel) this.channels.get(packetType);
        }

        final Format mensagem = new Format("Tipo de pacote incorreto: %d");
        throw new ErroGenerico(mensagem.format(packetType));
    }

    /**
     * Verifica se existem dados para serem lidos.
     */
    private void checkIncoming() {
        // A byte is already held; peeking again would consume the start of the next frame's data.
        if (this.hasData) {
            return;
        }
        try {
            // The caller's timeout is saved and restored in finally, so the 1 ms limit applies
            // only to this peek.
            final int time = this.socket.getSoTimeout();
            try {
                this.socket.setSoTimeout(1);
                this.lastType = this.input.read();
                // -1 means the stream ended, so no data is flagged as pending.
                this.hasData = this.lastType == -1 ? false : true;
            } catch (final SocketTimeoutException e) {
                this.hasData = false;
            } catch (final IOException e) {
                this.hasData = false;
            } finally {
                this.socket.setSoTimeout(time);
            }
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public final void close() {
        try {
            // Closing the socket ends the streams shared by both channels.
            this.socket.close();
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /** Relança a exceção sem exigir sua declaração. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The erased cast rethrows checked exceptions without declaring them.
        throw (T) thrown;
    }
}
