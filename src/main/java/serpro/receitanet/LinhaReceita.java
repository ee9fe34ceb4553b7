package serpro.receitanet;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.zip.CRC32;

import lombok.SneakyThrows;
import serpro.receitanet.util.ByteList;
import serpro.receitanet.util.Conversoes;

/**
 * Representa uma linha de arquivo do Receitanet. Esta linha é assumida como sendo o conteúdo de um
 * Aruivo Legado.
 * 
 * 
 */
public final class LinhaReceita {

    /**
     * Separador de fim de linha.
     */
    private static final byte[] SEPARADOR_FIM_LINHA = { '\r', '\n' };

    /**
     * Prefixo das linhas do tipo 1.
     */
    private static final byte[] PREFIXO_TIPO_1 = { 'T', '9' };

    /**
     * Prefixo das linhas do tipo 2.
     */
    private static final byte[] PREFIXO_TIPO_2 = { 'R', '9' };

    /**
     * Quantidade de dígitos do CRC em modo texto, no fim da linha.
     */
    private static final int TAMANHO_CRC_TEXTO = 10;

    /**
     * Sequência de bytes que define o fim da linha.
     */
    private byte[] terminador = SEPARADOR_FIM_LINHA;

    /**
     * Content length plus the 2-byte CRLF terminator, without the 10 CRC digits: 125 content bytes
     * give 127.
     */
    private final int tamanhoTotal;

    /**
     * O CRC, ou Checksum, dado como um inteiro de 10 dígitos decimais em modo texto no fim da
     * linha.
     */
    private byte[] crcTexto;

    private long crcEsperado;
    private int posicao;
    private byte[] conteudo;

    /**
     * Construtor de uma linha de arquivo.
     * 
     * @param stream
     *            InputStream - Fluxo de input do qual os bytes devem ser lidos. Deve ser um objeto
     *            que herda de InputStream e sobrecarrega os métodos do mecanismo de marcação
     *            (markSupported, mark, reset), como BufferedInputStream.
     */
    @SneakyThrows
    public LinhaReceita(InputStream stream) {
        // mark and reset are needed to put back the byte read after a lone '\r'.
        if (!stream.markSupported()) {
            throw new IllegalArgumentException("Stream informado não suporta a operação de marcação.");
        }

        // Preenche o conteúdo sem o CRC.
        ByteList buffer = new ByteList();
        int b = stream.read();
        // Stops at the first CR, LF or end of stream, so bytes 13 and 10 never reach the buffer.
        // An empty stream yields an empty buffer and fails the next check.
        for (; b != '\r' && b != '\n' && b != -1; b = stream.read()) {
            buffer.add((byte) b);
        }
        // The last 10 bytes of the line are the CRC digits, so fewer than 10 cannot hold them.
        // Exactly 10 bytes gives empty content.
        if (buffer.size() < TAMANHO_CRC_TEXTO) {
            throw new InvalidHeaderException("msg.erro.arquivo_invalido.arquivo_corrompido");
        }

        // Termina de ler o fim da linha.
        stream.mark(1);
        // Consumes the LF of a CRLF. After a lone CR, reset puts the next byte back. A bare LF or
        // end of stream needs no further read.
        if (b == '\r' && stream.read() != '\n') {
            stream.reset();
        }

        this.conteudo = new byte[buffer.size() - TAMANHO_CRC_TEXTO];
        System.arraycopy(buffer.toArray(), 0, this.conteudo, 0, this.conteudo.length);

        this.crcTexto = new byte[TAMANHO_CRC_TEXTO];
        System.arraycopy(buffer.toArray(), buffer.size() - TAMANHO_CRC_TEXTO, this.crcTexto, 0,
                TAMANHO_CRC_TEXTO);
        try {
            // new String uses the platform default charset. A CRC32 value is at most 4294967295,
            // ten decimal digits, so it fits in a long. Non-numeric digits raise
            // InvalidHeaderException.
            this.crcEsperado = Long.parseLong(new String(crcTexto));
        } catch (NumberFormatException nfe) {
            throw new InvalidHeaderException("msg.erro.arquivo_invalido.arquivo_corrompido");
        }

        // terminador is always CRLF, whatever ending the line really had (LF, CR or none).
        this.tamanhoTotal = this.conteudo.length + terminador.length;
    }

    /**
     * Devolve o CRC em forma de array de bytes, em modo texto de acordo com o que está no arquivo.
     * 
     * @return {@link byte[]} - CRC em modo texto.
     */
    public final byte[] getCrcTexto() {
        return crcTexto;
    }

    /**
     * Devolve o conteúdo da linha (sem o CRC).
     * 
     * @return {@link byte[]} - Conteúdo da linha.
     */
    public final byte[] getConteudo() {
        return conteudo;
    }

    /**
     * Devolve o tamanho do conteúdo (igual ao tamanho da linha sem o CRC e sem o terminador).
     * 
     * @return {@link int} - Tamanho do conteúdo.
     */
    public final int getTamanhoConteudo() {
        return conteudo.length;
    }

    /**
     * Devolve o valor do CRC em formato numérico.
     * 
     * @return {@link long} - CRC.
     */
    public final long getCrc() {
        return crcEsperado;
    }

    /**
     * Lê o byte da posição atual. Funciona até acabar o conteúdo do arquivo e atravessar o 
     * terminador.
     * 
     * @return int - Byte lido.
     */
    public final int lerByte() {
        if (posicao < conteudo.length) {
            // Content bytes come back as signed values, so bytes above 0x7F are negative. The
            // terminator bytes follow once the content is exhausted.
            return conteudo[posicao++];
        } else if (posicao < tamanhoTotal) {
            return terminador[posicao++ - conteudo.length];
        } else {
            throw new ErroInternoException("Tentou ler a linha pós seu fim.");
        }
    }

    /**
     * Informa se a posição atual está no fim. Considera-se fim imediatamente após o byte final do
     * terminador.
     * 
     * @return boolean - <code>true</code> para indicar que já está no final.
     */
    public final boolean isFim() {
        return (posicao == tamanhoTotal);
    }

    /**
     * Informa o tamanho total da linha menos a posição atual.
     * 
     * @return {@link int} - Tamanho.
     */
    public final int getBytesRestantes() {
        return tamanhoTotal - posicao;
    }

    /**
     * Calcula o CRC e o compara com o valor obtido no momento da construção.
     * 
     * Lança exceção {@link CorruptedFileException} em caso de CRC incorreto.
     */
    public final void validarCrc() {
        CRC32 calculadorCrc = new CRC32();
        // The CRC covers only the content, not the CRC digits or the terminator.
        calculadorCrc.update(conteudo);
        if (calculadorCrc.getValue() != crcEsperado) {
            throw new CorruptedFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
        }
    }

    /**
     * Valida o CRC considerando um prefixo, que funciona como início do conteúdo e entra no
     * cálculo do CRC.
     * 
     * Lança exceção {@link CorruptedFileException} em caso de CRC incorreto.
     * 
     * @param prefixo
     *            {@link String} - Conteúdo do prefixo, que não entra na contagem de tamanho da
     *            linha.
     */
    public final void validarCrcComPrefixo(String prefixo) {
        byte[] prefixoBytes;
        try {
            // ISO-8859-1 maps each char up to U+00FF to one byte and is a charset every Java
            // platform must support.
            prefixoBytes = prefixo.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException uee) {
            throw new ErroInternoException("Prefixo >" + prefixo + "< não pôde ser codificado.");
        }
        CRC32 calculadorCrc = new CRC32();
        // The prefix bytes go in first, as if they started the content.
        calculadorCrc.update(prefixoBytes);
        calculadorCrc.update(conteudo);
        if (calculadorCrc.getValue() != crcEsperado) {
            throw new CorruptedFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
        }
    }

    /**
     * Informa se a linha começa com o prefixo do tipo 1.
     * 
     * @return boolean - <code>true</code> sendo uma linha deste tipo.
     */
    public final boolean isTipo1() {
        // Guards the index reads on lines under 2 bytes.
        if (conteudo.length < 2) {
            return false;
        }
        for (int i = 0; i < PREFIXO_TIPO_1.length; ++i) {
            if (conteudo[i] != PREFIXO_TIPO_1[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Informa se a linha começa com o prefixo do tipo 2.
     * 
     * @return boolean - <code>true</code> sendo uma linha deste tipo.
     */
    public final boolean isTipo2() {
        if (conteudo.length < 2) {
            return false;
        }
        for (int i = 0; i < PREFIXO_TIPO_2.length; ++i) {
            if (conteudo[i] != PREFIXO_TIPO_2[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LinhaReceita other = (LinhaReceita) obj;
        // posicao is not compared, so lines at different read positions are equal.
        return Arrays.equals(this.conteudo, other.conteudo)
                && Arrays.equals(this.crcTexto, other.crcTexto)
                && Arrays.equals(this.terminador, other.terminador);
    }

    @Override
    public final int hashCode() {
        // A constant gives equal lines equal hash codes. Every instance falls in the same hash
        // bucket.
        return 1;
    }

    /**
     * Função auxiliar para geração de mensagens ao usuário, reproduz a linha.
     * 
     * @return {@link String} - Representação text da linha.
     */
    @Override
    public final String toString() {
        // The size shown is tamanhoTotal, which is 10 less than the bytes printed because the CRC
        // digits are not counted.
        StringBuilder retorno = new StringBuilder("Linha (tam = " + tamanhoTotal + "): ");
        byte[] bytes = new byte[conteudo.length + crcTexto.length + terminador.length];
        System.arraycopy(conteudo, 0, bytes, 0, conteudo.length);
        System.arraycopy(crcTexto, 0, bytes, conteudo.length, crcTexto.length);
        System.arraycopy(terminador, 0, bytes, conteudo.length + crcTexto.length,
                terminador.length);
        retorno.append(Conversoes.stringFromBytes(bytes));
        return retorno.toString();
    }
}
