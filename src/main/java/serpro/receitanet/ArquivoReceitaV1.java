/*
 * Reads the header of the first line of a file in the V1 layout, taking fixed-width fields at
 * zero-based offsets from one byte array. The array comes either from criar, which takes a
 * LinhaReceita that was already read, or from the File constructor, which reads one line itself.
 * Both paths reject lines shorter than 115 bytes, so every header offset used later exists. The
 * getters slice the array through Conversoes.stringFromBytes and turn numeric parse failures into
 * MensagemException with the FORMATO_INVALIDO key. isFormatoValido checks the digit and blank
 * rules without throwing, so it can run before the parsing getters.
 */
package serpro.receitanet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import serpro.receitanet.util.Conversoes;

/**
 * Representação do novo layout de arquivos das versões legadas, denominada "Versão 1".
 * 
 * Ver tabela dos cabeçalhos mais adiante.
 * 
 */
final class ArquivoReceitaV1 implements ArquivoReceita {

    /**
     * The 115-byte minimum is the 112 header bytes (offsets 0 to 111) plus the 3-byte development
     * indicator at the end. Every fixed offset is therefore inside the array, and the trailing
     * indicator can't overlap the header. The line's array is stored as returned by getConteudo.
     */
    static ArquivoReceita criar(LinhaReceita linha) {
        if (linha.getTamanhoConteudo() < 115) {
            throw new MensagemException("msg.erro.arquivo_invalido.arquivo_corrompido");
        }
        ArquivoReceitaV1 arquivo = new ArquivoReceitaV1();
        arquivo.conteudo = linha.getConteudo();
        return arquivo;
    }

    private byte[] conteudo;

    private ArquivoReceitaV1() {
    }

    /**
     * Only the first line of the file is read. The finally block closes the stream even if the
     * LinhaReceita constructor throws, and the length check runs only after the stream is closed.
     */
    ArquivoReceitaV1(File arquivo) throws IOException {
        BufferedInputStream entrada = null;
        LinhaReceita linha;
        try {
            entrada = new BufferedInputStream(new FileInputStream(arquivo));
            linha = new LinhaReceita(entrada);
        } finally {
            if (entrada != null) {
                entrada.close();
            }
        }
        if (linha.getTamanhoConteudo() < 115) {
            throw new MensagemException(FORMATO_INVALIDO);
        }
        this.conteudo = linha.getConteudo();
    }

    /**
     * Estrutura do cabeçalho do arquivo:<br>
     * 
     * <pre>
     * POSIÇÃO       TAMANHO EM BYTES             CONTEÚDO
     * 1o a 8o        8                        nome do programa
     * 9o a 12o       4                        exercício do PGD
     * 13o a 16o      4                        exercício do arquivo
     * 17o a 20o      4                        código do tipo de arquivo
     * 21o            1                        retificadora
     * 22o a 35o      14                       Número de Inscrição
     * 36o            1                        código do tipo de Número de Inscrição
     * 37o a 39o      3                        Versão do PGD
     * 40o a 99o      60                       Nome do contribuinte
     * 100o a 101o    2                        Sigla da UF
     * 102o a 111o    10                       Número sequencial
     * 112o           1                        Indicador de arquivo certificável
     * últimos 3      3                        Indicador de versão de desenvolvimento (em branco se ausente)
     * </pre>
     */
    private static final int POSICAO_INICIO_PROGRAMA = 0;
    /**
     * Offsets are zero-based, one less than the 1-based positions in the table; e.g. the PGD
     * exercise at the 9th byte starts at 8. UF has no offset constant of its own (see getUf).
     */
    private static final int POSICAO_INICIO_EXERCICIO_PGD = 8;
    private static final int POSICAO_INICIO_EXERCICIO_ARQUIVO = 12;
    private static final int POSICAO_INICIO_CODIGO_TIPO_ARQUIVO = 16;
    private static final int POSICAO_INICIO_RETIFICADORA = 20;
    private static final int POSICAO_INICIO_NI = 21;
    private static final int POSICAO_INICIO_TIPO_NI = 35;
    private static final int POSICAO_INICIO_VERSAO_PGD = 36;
    private static final int POSICAO_INICIO_NOME = 39;
    private static final int POSICAO_INICIO_NUMERO_SEQUENCIAL = 101;
    private static final int POSICAO_INICIO_FLAG_CERTIFICAVEL = 111;
    /**
     * The body starts right after the one-byte certifiable flag at 111.
     */
    private static final int POSICAO_INICIO_CONTEUDO = 112;

    private static final int TAMANHO_PROGRAMA = 8;
    private static final int TAMANHO_EXERCICIO_PGD = 4;
    private static final int TAMANHO_EXERCICIO_ARQUIVO = 4;
    private static final int TAMANHO_CODIGO_TIPO_ARQUIVO = 4;
    private static final int TAMANHO_RETIFICADORA = 1;
    private static final int TAMANHO_NOME = 60;
    private static final int TAMANHO_TIPO_NI = 1;
    private static final int TAMANHO_NI = 14;
    private static final int TAMANHO_VERSAO_PGD = 3;
    private static final int TAMANHO_UF_TEXTO = 2;
    private static final int TAMANHO_SEQUENCIAL = 10;
    private static final int TAMANHO_INDICADOR_DESENVOLVIMENTO = 3;
    private static final int TAMANHO_CABECALHO = 101;

    static final String FORMATO_INVALIDO = "msg.erro.arquivo_invalido.arquivo_corrompido";

    @Override
    public int getTamanhoCabecalho() {
        return TAMANHO_CABECALHO;
    }

    @Override
    public long getSequencial() {
        try {
            // Parses the 10 bytes at offsets 101 to 110; a NumberFormatException becomes the same
            // format error used by the other numeric getters.
            return Long.parseLong(Conversoes.stringFromBytes(conteudo, POSICAO_INICIO_NUMERO_SEQUENCIAL,
                    TAMANHO_SEQUENCIAL));
        } catch (NumberFormatException nfe) {
            throw new MensagemException(FORMATO_INVALIDO);
        }
    }

    @Override
    public String getExercicioPGD() {
        // The value is trimmed, and an all-blank field gives null instead of an empty string.
        String result = Conversoes.stringFromBytes(conteudo, POSICAO_INICIO_EXERCICIO_PGD, TAMANHO_EXERCICIO_PGD).trim();
        if (result.length() == 0) {
            return null;
        }
        return result;
    }

    @Override
    public boolean isFormatoValido() {
        // Analisa alguns itens críticos para ver se o cabeçalho é válido.
        final int[][] CAMPOS_NUMERICOS = { { POSICAO_INICIO_EXERCICIO_PGD, TAMANHO_EXERCICIO_PGD },
                { POSICAO_INICIO_EXERCICIO_ARQUIVO, TAMANHO_EXERCICIO_ARQUIVO },
                { POSICAO_INICIO_CODIGO_TIPO_ARQUIVO, TAMANHO_CODIGO_TIPO_ARQUIVO },
                { POSICAO_INICIO_RETIFICADORA, TAMANHO_RETIFICADORA },
                { POSICAO_INICIO_TIPO_NI, TAMANHO_TIPO_NI },
                { POSICAO_INICIO_NUMERO_SEQUENCIAL, TAMANHO_SEQUENCIAL } };
        // First pass: every byte of each listed numeric field must be an ASCII digit or a space.
        // The program name and NI appear only in the second list, so they are checked for
        // blankness but not for their characters.
        for (int i = 0; i < CAMPOS_NUMERICOS.length; ++i) {
            int inicio = CAMPOS_NUMERICOS[i][0];
            int tamanho = CAMPOS_NUMERICOS[i][1];
            for (int j = inicio; j < inicio + tamanho; ++j) {
                int valor = conteudo[j] & 0xff; // De byte para int, tratando como unsigned byte.
                if ((valor < '0' || valor > '9') && valor != ' ') {
                    // Significa que está com um caractere inválido, ou seja, outro que não dígito
                    // ou espaço.
                    return false;
                }
            }
        }
        // Agora vê se campos obrigatórios não estão em branco.
        final int[][] CAMPOS_OBRIGATORIOS = {
                { POSICAO_INICIO_EXERCICIO_ARQUIVO, TAMANHO_EXERCICIO_ARQUIVO },
                { POSICAO_INICIO_CODIGO_TIPO_ARQUIVO, TAMANHO_CODIGO_TIPO_ARQUIVO },
                { POSICAO_INICIO_TIPO_NI, TAMANHO_TIPO_NI },
                { POSICAO_INICIO_NUMERO_SEQUENCIAL, TAMANHO_SEQUENCIAL },
                { POSICAO_INICIO_PROGRAMA, TAMANHO_PROGRAMA },
                { POSICAO_INICIO_NI, TAMANHO_NI } };
        // Second pass: any mandatory field made entirely of spaces makes the header invalid.
        for (int i = 0; i < CAMPOS_OBRIGATORIOS.length; ++i) {
            int inicio = CAMPOS_OBRIGATORIOS[i][0];
            int tamanho = CAMPOS_OBRIGATORIOS[i][1];
            if (verificarEspacos(inicio, tamanho)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when every byte in the range is a space; a zero-length range also returns
     * true.
     */
    private boolean verificarEspacos(int inicio, int tamanho) {
        for (int i = inicio; i < inicio + tamanho; ++i) {
            int valor = conteudo[i] & 0xff; // De byte para int, tratando como unsigned byte.
            if (valor != ' ') {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isDesenvolvimento() {
        // The indicator is the last three bytes of the line, wherever the body ends. Any non-space
        // byte there marks a development build.
        if (!verificarEspacos(conteudo.length - TAMANHO_INDICADOR_DESENVOLVIMENTO, TAMANHO_INDICADOR_DESENVOLVIMENTO)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isCertificavel() {
        // Only the exact byte '1' counts; '0', a space or any other byte gives false.
        if (conteudo[POSICAO_INICIO_FLAG_CERTIFICAVEL] == '1') {
            return true;
        }
        return false;
    }

    @Override
    public TipoIdentificacao getTipoNI() {
        // The one-digit code maps to a TipoIdentificacao by its acronym. Any code other than 1, 2
        // or 3 (e.g. 0 or 9) raises the format error, with the code in the detail.
        int result = Integer.parseInt(Conversoes.stringFromBytes(conteudo, POSICAO_INICIO_TIPO_NI,
                TAMANHO_TIPO_NI));
        String sigla;
        switch (result) {
        case 1:
            sigla = "CPF";
            break;
        case 2:
            sigla = "CNPJ";
            break;
        case 3:
            sigla = "NIRF";
            break;
        default:
            throw new MensagemException(FORMATO_INVALIDO).comDetalhe(
                    "Código de tipo de NI inválido:" + result);
        }
        return TipoIdentificacao.ofSigla(sigla);
    }

    @Override
    public String getNI() {
        return Conversoes.stringFromBytes(conteudo, POSICAO_INICIO_NI, TAMANHO_NI).trim();
    }

    @Override
    public Integer getCodigoTipoArquivo() {
        try {
            return Integer.valueOf(Conversoes.stringFromBytes(conteudo, POSICAO_INICIO_CODIGO_TIPO_ARQUIVO,
                    TAMANHO_CODIGO_TIPO_ARQUIVO));
        } catch (NumberFormatException nfe) {
            throw new MensagemException(FORMATO_INVALIDO);
        }
    }

    @Override
    public byte[] getConteudo() {
        int posicao = POSICAO_INICIO_CONTEUDO;
        // Copies the body between offset 112 and the 3-byte development indicator, so the
        // indicator is never part of the result. A 120-byte line gives 120 - 112 - 3 = 5 bytes
        // (offsets 112 to 116), and a 115-byte line gives an empty array. A new array is built on
        // each call.
        byte[] result = new byte[Math.max(conteudo.length - posicao - TAMANHO_INDICADOR_DESENVOLVIMENTO, 0)];
        System.arraycopy(conteudo, posicao, result, 0, result.length);
        return result;
    }

    @Override
    public int getRetificadora() {
        // The value is the byte's distance from '0', so '3' gives 3. Masking keeps high bytes
        // positive, so only bytes below '0' raise the format error.
        int resultado = (conteudo[POSICAO_INICIO_RETIFICADORA] & 0xff) - '0';
        if (resultado < 0)
            throw new MensagemException(FORMATO_INVALIDO);

        return resultado;
    }

    @Override
    public String getUf() {
        // UF sits in the two bytes just before the sequential number: 101 - 2 = 99, so offsets 99
        // and 100, right after the 60-byte name that ends at 98.
        return Conversoes.stringFromBytes(conteudo, POSICAO_INICIO_NUMERO_SEQUENCIAL - TAMANHO_UF_TEXTO,
                TAMANHO_UF_TEXTO);
    }

    @Override
    public Integer getVersaoPGD() {
        try {
            return Integer.valueOf(Conversoes.stringFromBytes(conteudo, POSICAO_INICIO_VERSAO_PGD,
                    TAMANHO_VERSAO_PGD));
        } catch (NumberFormatException nfe) {
            throw new MensagemException(FORMATO_INVALIDO);
        }
    }

    @Override
    public String getExercicioArquivo() {
        String resultado = Conversoes.stringFromBytes(conteudo, POSICAO_INICIO_EXERCICIO_ARQUIVO,
                TAMANHO_EXERCICIO_ARQUIVO);
        // Unlike getExercicioPGD, a non-blank value is returned without trimming.
        if (resultado.trim().length() == 0) {
            return null;
        }
        return resultado;
    }

    @Override
    public String getNome() {
        return Conversoes.stringFromBytes(conteudo, POSICAO_INICIO_NOME, TAMANHO_NOME);
    }

    @Override
    public String getPrograma() {
        return Conversoes.stringFromBytes(conteudo, POSICAO_INICIO_PROGRAMA, TAMANHO_PROGRAMA)
                .trim();
    }

    @Override
    public Integer getPeriodoCompetencia() {
        // Este layout não traz o dado no cabeçalho.
        return 0;
    }

    @Override
    public Integer getAnoCompetencia() {
        // Este layout não traz o dado no cabeçalho.
        return 0;
    }
}
