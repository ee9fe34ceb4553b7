/*
 * Reads the header of the first line of a file in the V2 layout, which is marked by "#01" in its
 * first three bytes, taking fixed-width fields at zero-based offsets from one byte array. Compared
 * with V1, the fields shift by the 3-byte marker, and by one more byte after the 5-byte file-type
 * code. The header also adds a competence period and a competence year. When the marker or the
 * length doesn't fit, criar returns null, while the File constructor throws the format error. The
 * getters slice the array through Conversoes.stringFromBytes and turn numeric parse failures into
 * MensagemException with FORMATO_INVALIDO.
 */
package serpro.receitanet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import serpro.receitanet.util.Conversoes;

/**
 * Representação do novo layout de arquivos das versões legadas, denominada "Versão 2".
 * 
 * Ver tabela dos cabeçalhos mais adiante.
 * 
 */
final class ArquivoReceitaV2 implements ArquivoReceita {

    /**
     * The marker is checked before the length. A line that doesn't fit this layout is reported by
     * returning null instead of throwing. 125 is the body offset, so a line of at least 125 bytes
     * has every header offset, up to 124, inside the array.
     */
    static ArquivoReceita criar(LinhaReceita linha) {
        byte[] conteudoLinha = linha.getConteudo();
        if (!isCabecalhoValido(conteudoLinha)) {
            return null;
        }
        if (conteudoLinha.length < 125) {
            return null;
        }
        ArquivoReceitaV2 arquivo = new ArquivoReceitaV2();
        arquivo.conteudo = conteudoLinha;
        return arquivo;
    }

    private byte[] conteudo;

    private ArquivoReceitaV2() {
    }

    /**
     * Makes the same checks as criar, but fails with the format error instead of null. Only the
     * first line is read, and the finally block closes the stream even if the LinhaReceita
     * constructor throws.
     */
    ArquivoReceitaV2(File arquivo) throws IOException {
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
        byte[] conteudoLinha = linha.getConteudo();
        if (!isCabecalhoValido(conteudoLinha)) {
            throw new MensagemException(FORMATO_INVALIDO);
        }
        if (conteudoLinha.length < 125) {
            throw new MensagemException(FORMATO_INVALIDO);
        }
        this.conteudo = conteudoLinha;
    }

    private static boolean isCabecalhoValido(byte[] conteudo) {
        // This guard comes first so that a line of 0 to 2 bytes returns false instead of indexing
        // past its end.
        if (conteudo.length < 3) {
            return false;
        }
        if (!(conteudo[0] == '#' && conteudo[1] == '0' && conteudo[2] == '1')) {
            return false;
        }
        return true;
    }

    /**
     * Estrutura do cabeçalho do arquivo:<br>
     *
     * <pre>
     * POSIÇÃO        TAMANHO EM BYTES          CONTEÚDO
     * 1o a 3o          3                       Marca "#01"
     * 4o a 11o         8                       nome do programa
     * 12o a 15o        4                       exercício do PGD
     * 16o a 19o        4                       exercício do arquivo
     * 20o a 24o        5                       código do tipo de arquivo
     * 25o              1                       retificadora
     * 26o a 39o        14                      número de inscrição
     * 40o              1                       tipo de NI
     * 41o a 43o        3                       Versão do PGD
     * 44o a 103o       60                      Nome do contribuinte
     * 104o a 105o      2                       Sigla da UF
     * 106o a 115o      10                      Número sequencial
     * 116o             1                       Indicador de arquivo certificável
     * 117o a 118o      2                       Período de competência
     * 119o a 122o      4                       Ano de competência
     * 126o em diante                           Conteúdo
     * </pre>
     */
    private static final int POSICAO_INICIO_PROGRAMA = 3;
    /**
     * Offsets are one less than the table's 1-based positions; e.g. the PGD exercise at the 12th
     * byte starts at 11, which is V1's 8 moved by the 3-byte marker.
     */
    private static final int POSICAO_INICIO_EXERCICIO_PGD = 11;
    private static final int POSICAO_INICIO_EXERCICIO_ARQUIVO = 15;
    private static final int POSICAO_INICIO_CODIGO_TIPO_ARQUIVO = 19;
    /**
     * From here on, the offsets are 4 past V1's, because the file-type code grew from 4 bytes to
     * 5.
     */
    private static final int POSICAO_INICIO_RETIFICADORA = 24;
    private static final int POSICAO_INICIO_NI = 25;
    private static final int POSICAO_INICIO_TIPO_NI = 39;
    private static final int POSICAO_INICIO_VERSAO_PGD = 40;
    private static final int POSICAO_INICIO_NOME = 43;
    private static final int POSICAO_INICIO_UF = 103;
    private static final int POSICAO_INICIO_SEQUENCIAL = 105;
    private static final int POSICAO_INICIO_FLAG_CERTIFICAVEL = 115;
    /**
     * The period at 116 and 117 is followed directly by the year at 118 to 121. The year has no
     * offset constant and is computed as 116 + 2. Bytes 122 to 124 lie between the year and the
     * body and are read by no fixed-offset getter.
     */
    private static final int POSICAO_INICIO_PERIODO_COMPETENCIA = 116;
    private static final int POSICAO_INICIO_CONTEUDO = 125;

    private static final int TAMANHO_PROGRAMA = 8;
    private static final int TAMANHO_EXERCICIO_PGD = 4;
    private static final int TAMANHO_EXERCICIO_ARQUIVO = 4;
    private static final int TAMANHO_CODIGO_TIPO_ARQUIVO = 5;
    private static final int TAMANHO_RETIFICADORA = 1;
    private static final int TAMANHO_NI = 14;
    private static final int TAMANHO_TIPO_NI = 1;
    private static final int TAMANHO_VERSAO_PGD = 3;
    private static final int TAMANHO_NOME = 60;
    private static final int TAMANHO_UF_TEXTO = 2;
    private static final int TAMANHO_SEQUENCIAL = 10;
    private static final int TAMANHO_PERIODO_COMPETENCIA = 2;
    private static final int TAMANHO_ANO_COMPETENCIA = 4;
    private static final int TAMANHO_INDICADOR_DESENVOLVIMENTO = 3;
    private static final int TAMANHO_CABECALHO = 105;

    static final String FORMATO_INVALIDO = "msg.erro.arquivo_invalido.arquivo_corrompido";

    @Override
    public int getTamanhoCabecalho() {
        return TAMANHO_CABECALHO;
    }

    @Override
    public long getSequencial() {
        try {
            // Parses the 10 bytes at offsets 105 to 114; a NumberFormatException becomes the
            // format error.
            return Long.parseLong(Conversoes.stringFromBytes(conteudo, POSICAO_INICIO_SEQUENCIAL,
                    TAMANHO_SEQUENCIAL));
        } catch (NumberFormatException nfe) {
            throw new MensagemException(FORMATO_INVALIDO);
        }
    }

    @Override
    public String getExercicioPGD() {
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
                { POSICAO_INICIO_SEQUENCIAL, TAMANHO_SEQUENCIAL },
                { POSICAO_INICIO_NI, TAMANHO_NI } };
        // Same two passes as V1, except that the NI (offsets 25 to 38) is also in the numeric list
        // here, so it must hold only digits or spaces and must not be all blank.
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
                { POSICAO_INICIO_SEQUENCIAL, TAMANHO_SEQUENCIAL },
                { POSICAO_INICIO_PROGRAMA, TAMANHO_PROGRAMA }, { POSICAO_INICIO_NI, TAMANHO_NI } };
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
     * Returns true only when every byte in the range is a space. The competence getters also use
     * it to turn a blank field into null.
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
        // The last three bytes of the line are used; for a line of exactly 125 bytes these are
        // offsets 122 to 124, inside the header area.
        if (!verificarEspacos(conteudo.length - TAMANHO_INDICADOR_DESENVOLVIMENTO, TAMANHO_INDICADOR_DESENVOLVIMENTO)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isCertificavel() {
        if (conteudo[POSICAO_INICIO_FLAG_CERTIFICAVEL] == '1') {
            return true;
        }
        return false;
    }

    @Override
    public TipoIdentificacao getTipoNI() {
        // Unknown codes raise ErroInternoException with its own key and the code as detail, not
        // the format error used by the other getters.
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
            throw new ErroInternoException("erro.imp.tipo_ni_invalido")
                    .comDetalhe(String.valueOf(result));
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
        // Copies from offset 125 to the end of the line and, unlike V1, keeps the trailing three
        // bytes that isDesenvolvimento inspects. A 130-byte line gives 5 bytes (offsets 125 to
        // 129), and a 125-byte line gives an empty array.
        byte[] result = new byte[Math.max(conteudo.length - posicao, 0)];
        System.arraycopy(conteudo, posicao, result, 0, result.length);
        return result;
    }

    @Override
    public int getRetificadora() {
        // The value is the byte's distance from '0', so '2' gives 2. Only bytes below '0' raise
        // the format error.
        int resultado = (conteudo[POSICAO_INICIO_RETIFICADORA] & 0xff) - '0';
        if (resultado < 0)
            throw new MensagemException(FORMATO_INVALIDO);
        return resultado;
    }

    @Override
    public String getUf() {
        // Reads offsets 103 and 104, right after the name at 43 to 102.
        return Conversoes.stringFromBytes(conteudo, POSICAO_INICIO_UF, TAMANHO_UF_TEXTO);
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
        // A non-blank value is returned without trimming, while getExercicioPGD trims.
        String resultado = Conversoes.stringFromBytes(conteudo, POSICAO_INICIO_EXERCICIO_ARQUIVO,
                TAMANHO_EXERCICIO_ARQUIVO);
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
        return Conversoes.stringFromBytes(conteudo, POSICAO_INICIO_PROGRAMA, TAMANHO_PROGRAMA).trim();
    }

    @Override
    public Integer getAnoCompetencia() {
        // The year is at offsets 118 to 121 (116 + 2). Four spaces give null; anything else is
        // parsed, and a parse failure becomes the format error.
        if (this.verificarEspacos(POSICAO_INICIO_PERIODO_COMPETENCIA
                + TAMANHO_PERIODO_COMPETENCIA, TAMANHO_ANO_COMPETENCIA)) {
            return null;
        }
        try {
            return Integer.valueOf(Conversoes.stringFromBytes(conteudo, POSICAO_INICIO_PERIODO_COMPETENCIA
                    + TAMANHO_PERIODO_COMPETENCIA, TAMANHO_ANO_COMPETENCIA));
        } catch (NumberFormatException nfe) {
            throw new MensagemException(FORMATO_INVALIDO);
        }
    }

    @Override
    public Integer getPeriodoCompetencia() {
        // The period is at offsets 116 and 117. Two spaces give null; otherwise the field is
        // parsed, and a failure becomes the format error.
        if (this.verificarEspacos(POSICAO_INICIO_PERIODO_COMPETENCIA,
                TAMANHO_PERIODO_COMPETENCIA)) {
            return null;
        }
        try {
            return Integer.valueOf(Conversoes.stringFromBytes(conteudo, POSICAO_INICIO_PERIODO_COMPETENCIA,
                    TAMANHO_PERIODO_COMPETENCIA));
        } catch (NumberFormatException nfe) {
            throw new MensagemException(FORMATO_INVALIDO);
        }
    }
}
