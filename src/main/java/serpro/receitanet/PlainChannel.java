/*
 * Sends and receives uncompressed frames on the given streams. writePacket fills the shared buffer
 * with a control byte of 0, the data length as a two-byte big-endian value, the type byte and the
 * data, then sends it in one write. readPacket starts after the control byte, which the connection
 * consumed to choose this channel. It returns the type byte followed by the payload.
 */
package serpro.receitanet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Canal de comunicação simples, sem compressão nem criptografia.
 *
 * @see FramedChannel
 */
final class PlainChannel extends FramedChannel {

    /**
     * Construtor.
     *
     * @param input
     *                    fluxo de entrada
     * @param output
     *                    fluxo de saída
     */
    PlainChannel(final InputStream input, final OutputStream output) {
        super(input, output);
    }

    /** @see FramedChannel#readPacket() */
    @Override
    final byte[] readPacket() throws IOException {
        // The frame starts at the length because the connection has already read the control byte.
        final int readSize = this.readUnsignedShort();
        final int type = this.getInput().read();

        // One extra slot holds the type at index 0; a readSize of 3 gives a 4-byte packet.
        final byte[] packet = new byte[readSize + 1];
        packet[0] = (byte) type;
        // Loops over short reads until readSize bytes have arrived; end of stream raises
        // EOFException.
        for (int readed = 0; readed < readSize;) {
            final int result = this.getInput().read(packet, 1 + readed, readSize - readed);
            if (result >= 0) {
                readed += result;
            } else {
                throw new EOFException("Impossivel ler do socket.");
            }
        }

        return packet;
    }

    /** @see FramedChannel#writePacket(byte,byte[]) */
    @Override
    final void writePacket(final byte type, final byte[] data) {
        try {
            this.getBuffer()[0] = 0;
            // Big-endian length: 300 becomes the bytes 1 and 44.
            FramedChannel.writeShort(data.length, this.getBuffer(), 1);
            this.getBuffer()[3] = type;
            // The payload starts at offset 4, after the 4-byte header, so header and payload go
            // out in one write.
            System.arraycopy(data, 0, this.getBuffer(), 4, data.length);
            this.getOutput().write(this.getBuffer(), 0, data.length + 4);
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /** Relança a exceção sem exigir sua declaração. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The erased cast lets checked I/O exceptions escape writePacket undeclared.
        throw (T) thrown;
    }
}
