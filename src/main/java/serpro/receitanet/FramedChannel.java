package serpro.receitanet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Classe base para todos canais do protocolo.
 */
abstract class FramedChannel {
    private byte[] buffer = null;
    private final InputStream input;
    private final OutputStream output;

    /**
     * Construtor.
     *
     * @param input
     *                    fluxo de entrada
     * @param output
     *                    fluxo de saída
     */
    FramedChannel(final InputStream input, final OutputStream output) {
        this.input = input;
        this.output = output;
    }

    /**
     * Obtém o buffer para escrita.
     *
     * @return uma referência para o buffer
     */
    final byte[] getBuffer() {
        if (this.buffer == null) {
            this.buffer = new byte[64768];
        }
        return this.buffer;
    }

    /**
     * Obtém o fluxo para leitura.
     *
     * @return uma referência para o fluxo de leitura
     */
    final InputStream getInput() {
        return this.input;
    }

    /**
     * Obtém o fluxo de saída.
     *
     * @return uma referência para o fluxo de saída
     */
    final OutputStream getOutput() {
        return this.output;
    }

    /**
     * Lê um pacote do fluxo.
     *
     * @return o pacote
     * @throws IOException
     */
    abstract byte[] readPacket() throws IOException;

    /**
     * Lê um inteiro sem sinal do tamanho de 2 bytes do fluxo.
     *
     * @return o inteiro lido
     * @throws IOException
     * @throws EOFException
     */
    final int readUnsignedShort() throws IOException {
        final int high = this.input.read();
        final int low = this.input.read();

        if (high == -1 || low == -1) {
            this.input.close();
            throw new EOFException("A conex\u00e3o caiu.");
        }

        return (high << 8) + low;
    }

    /**
     * Escreve um pacote no fluxo.
     *
     * @param type
     *                  o tipo de pacote
     * @param data
     *                  o conteúdo do pacote
     * @throws IOException
     */
    abstract void writePacket(byte type, byte[] data);

    /**
     * Escreve o mesmo conteúdo de um inteiro para um array, como um inteiro de 2 bytes usando big endian (byte com maior
     * peso vindo primeiro).
     *
     * @param n
     *                  o valor a ser escrito
     * @param array
     *                  onde o valor será escrito
     * @param off
     *                  o índice para iniciar a escrita
     */
    static void writeShort(final int n, final byte[] array, final int off) {
        array[off] = (byte) (n >> 8);
        array[off + 1] = (byte) n;
    }
}
