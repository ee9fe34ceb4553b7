/*
 * Sends and receives deflate-compressed frames over the input and output streams it is given. A
 * written frame is a control byte of 1, the compressed size and the uncompressed size as two-byte
 * big-endian values, the type byte, and then the compressed bytes. readPacket begins after the
 * control byte, which the connection has already read to pick this channel. It returns the type
 * byte followed by the inflated data. One Deflater and one Inflater are created on first use and
 * reset before each packet. Every written frame is built in the shared buffer from FramedChannel.
 */
package serpro.receitanet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Canal capaz de compactar/descompactar o fluxo usando deflate.
 */
public final class CompressedChannel extends FramedChannel {
    /**
     * Created on first use by getDeflater and reused for every later packet; each use starts with
     * reset.
     */
    private Deflater deflater = null;
    private Inflater inflater = null;

    /**
     * Construtor.
     *
     * @param input
     *                    fluxo de entrada
     * @param output
     *                    fluxo de saída
     */
    CompressedChannel(final InputStream input, final OutputStream output) {
        super(input, output);
    }

    /** @see FramedChannel#readPacket() */
    @Override
    public final byte[] readPacket() {
        try {
            // The connection has already consumed the control byte that chose this channel, so the
            // frame starts at the compressed size.
            final int compressedSize = readUnsignedShort();
            final int uncompressedSize = readUnsignedShort();
            final int type = getInput().read();

            final byte[] compressed = new byte[compressedSize];
            // read may return fewer bytes than asked. For example, with compressedSize 500, a
            // first read of 300 makes the next read ask for 200 at offset 300; end of stream
            // raises EOFException.
            for (int count = 0; count < compressedSize;) {
                final int read = getInput().read(compressed, count, compressedSize - count);
                if (read >= 0) {
                    count += read;
                } else {
                    throw new EOFException("Impossivel ler do socket.");
                }
            }

            // reset drops any state left from the previous packet, so one Inflater can serve all
            // packets on this channel.
            this.getInflater().reset();
            this.getInflater().setInput(compressed);
            this.getInflater().finished();

            // Index 0 holds the type byte and the data follows, the same layout PlainChannel
            // returns; an uncompressedSize of 10 gives an 11-byte array.
            final byte[] uncompressed = new byte[uncompressedSize + 1];
            uncompressed[0] = (byte) type;
            try {
                this.getInflater().inflate(uncompressed, 1, uncompressedSize);
            } catch (final DataFormatException e) {
                // The inflate failure is kept as the cause, so callers only need to handle
                // IOException.
                final IOException ex = new IOException();
                ex.initCause(e);
                throw ex;
            }
            return uncompressed;
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /** @see FramedChannel#writePacket(byte,byte[]) */
    @Override
    public final void writePacket(final byte type, final byte[] data) {
        try {
            /* Primeiro, compacta o conteúdo. */
            this.getDeflater().reset();
            this.getDeflater().setInput(data);
            this.getDeflater().finish();
            // Output starts at offset 6 to leave room for the header, and is capped at the buffer
            // length minus 6. The header is filled in afterwards because compressedSize is known
            // only once deflate returns.
            final int compressedSize = this.getDeflater().deflate(this.getBuffer(), 6, this.getBuffer().length - 6);

            /* Agora, escreve no buffer o byte de controle e os tamanhos. */
            this.getBuffer()[0] = 1;
            // Both sizes are big-endian; a compressedSize of 300 becomes the bytes 1 and 44.
            FramedChannel.writeShort(compressedSize, this.getBuffer(), 1);
            FramedChannel.writeShort(data.length, this.getBuffer(), 3);
            this.getBuffer()[5] = type;

            /* Envia o conteúdo compactado. */
            this.getOutput().flush();
            // The frame length is the 6 header bytes plus the compressed bytes; header and body go
            // out in one write.
            this.getOutput().write(this.getBuffer(), 0, compressedSize + 6);
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /** @return o deflater instanciado */
    private Deflater getDeflater() {
        if (this.deflater == null) {
            this.deflater = new Deflater();
        }
        return this.deflater;
    }

    /** @return o inflater instanciado */
    private Inflater getInflater() {
        if (this.inflater == null) {
            this.inflater = new Inflater();
        }
        return this.inflater;
    }

    /** Relança a exceção sem exigir sua declaração. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable propagates unchanged; the
        // RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
