package serpro.receitanet;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Interface principal da biblioteca para inicialização do sistema de envio de arquivos SPED.
 *
 * O enviarSPED() recebe um mapa com as chaves indicadoras dos valores a ele enviados.
 */
public interface ReceitanetSPED {

    /**
     * Recibo gerado sem multa.<br>
     * Valor numérico da constante: 0
     */
    int ENVIO_OK = 0;

    /**
     * Transmissão não realizada por erro.
     */
    int ENVIO_ERRO = 1;

    /**
     * Recibo gerado com multa.
     */
    int ENVIO_OK_COM_MULTA = 2;

    /**
     * Envio não realizado.
     */
    int ENVIO_NAO_REALIZADO = -1;

    /**
     * Chave para "janela" que é o container dos componentes visuais da biblioteca.
     */
    String JANELA = "janela";

    /**
     * Chave para "arquivo" que é o arquivo a ser enviado.
     */
    String ARQUIVO = "arquivo";

    /**
     * Chave para "idArquivo".
     */
    String ID_ARQUIVO = "idArquivo";

    /**
     * Chave para "NI" - Número de inscrição.
     */
    String NI = "NI";

    /**
     * Chave para "tipoNI" que contém o tipo do Número de Inscrição do contribuinte.
     */
    String TIPO_NI = "tipoNI";

    /**
     * Chave para "UF" que é a identificação da Unidade da Federação.
     */
    String UF = "UF";

    /**
     * Chave para "retificador" que indica que o arquivo em questão é de retificação.
     */
    String INDICADOR_RETIFICADOR = "retificador";
    /**
     * Passado no argumento {@link ReceitanetSPED#INDICADOR_RETIFICADOR}, indica que se trata de
     * declaração original.
     */
    public int VALOR_INDICADOR_RETIFICADOR_ORIGINAL = 0;

    /**
     * Chave para "periodoCompetencia", o período de competência.
     */
    String PERIODO_COMPETENCIA = "periodoCompetencia";

    /**
     * Chave para "anoCompetencia", o ano de competência.
     */
    String ANO_COMPETENCIA = "anoCompetencia";

    /**
     * Chave para "hashArquivo" que contém o hash do arquivo a ser transmitido.
     */
    String HASH_ARQUIVO = "hashArquivo";

    /**
     * Chave para "dadosValidador", dados repassados ao validador.
     */
    String DADOS_VALIDADOR = "dadosValidador";

    /**
     * Chave para "dadosValidadorChave", chave dos dados repassados ao validador.
     */
    String DADOS_VALIDADOR_CHAVE = "dadosValidadorChave";

    /**
     * Chave para "versaoDesenvolvimento".
     */
    String VERSAO_DESENVOLVIMENTO = "versaoDesenvolvimento";

    /**
     * Chave para "criticaPendenciaUpload".
     */
    String CRITICA_PENDENCIA_UPLOAD = "criticaPendenciaUpload";

    /**
     * Chave para "quantidadeAssinaturas" que é a quantidade de assinaturas presentes no arquivo.
     */
    String QUANTIDADE_ASSINATURAS = "quantidadeAssinaturas";

    /**
     * Chave para "listaPosicoesInicioAssinaturas" com as posições dos inícios de cada assinatura.
     */
    String LISTA_POSICOES_INICIO_ASSINATURAS = "listaPosicoesInicioAssinaturas";

    /**
     * Chave para "listaPosicoesFimAssinaturas" com as posições dos fins (não inclusivas) de cada
     * assinatura.
     */
    String LISTA_POSICOES_FIM_ASSINATURAS = "listaPosicoesFimAssinaturas";

    /**
     * Chave para "tamanhoArquivoSemAssinatura" que é o tamanho do corpo do arquivo sem as
     * assinaturas.
     */
    String TAMANHO_ARQUIVO_SEM_ASSINATURAS = "tamanhoArquivoSemAssinatura";

    /**
     * Chave para "versaoPATexto".
     */
    String VERSAO_PA_TEXTO = "versaoPATexto";

    /**
     * Mapa imutável dos tipos de validação.
     */
    Map MAPA_VALIDACAO_TIPOS = Collections.unmodifiableMap(new TiposCamposTeste());

    /**
     * Método de envio de arquivos SPED ao Receitanet, com os argumentos em um objeto Map (veja as
     * constantes acima).
     *
     * @param dadosEnvio
     *            {@link Map} - Mapa com os dados do envio.
     * @param descricaoErroB
     *            StringBuffer - Usado para inserir uma descrição de uso externo.
     * @return {@link int} - Retorno, que pode ter os valores ENVIO_OK, ENVIO_OK_COM_MULTA ou
     *         ENVIO_ERRO
     */
    int enviarSPED(Map dadosEnvio, StringBuffer descricaoErroB);

    /**
     * Método para transmitir múltiplos arquivos.
     *
     * @param arquivos
     *            List - Lista de arquivos: um mapa com os dados do envio de cada um.
     *
     * @param mensagens
     *            List - Receberá a mensagem de cada arquivo.
     *
     * @param retornos
     *            List - Receberá o código de retorno de cada arquivo.
     * @return {@link int} - Retorno do envio.
     */
    int enviarSPED(List arquivos, List mensagens, List retornos);
}
