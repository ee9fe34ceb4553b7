package serpro.receitanet;

import java.awt.Window;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Interface principal da biblioteca para inicialização do sistema de envio de declarações.
 * 
 * O enviar() recebe um mapa com as chaves indicadoras dos valores a ele enviados.
 * 
 * Exemplo de uso do dados no enviar
 * 
 * <pre>
 * <code>Map dados = new HashMap();</code>
 * <code>dados.put(Receitanet.JANELA, seuJDialog);</code>
 * <code>dados.put(Receitanet.ARQUIVO, arquivo);</code>
 * <code>dados.put(Receitanet.PERIODO_COMPETENCIA, seuPeriodoCompetencia);</code>
 * <code>dados.put(Receitanet.ANO_COMPETENCIA, seuAnoCompetencia);</code>
 * </pre>
 */
public interface Receitanet {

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
     * Chave para "arquivo" que é o arquivo contendo a declaração que deve ser enviada.
     */
    String ARQUIVO = "arquivo";

    /**
     * Chave para "idArquivo" que é o identificador do arquivo.
     */
    String ID_ARQUIVO = "idArquivo";

    /**
     * Chave para "NI" que contém o número de inscrição do contribuinte declarante.
     */
    String NI = "NI";

    /**
     * Chave para "nome" que contém o nome do contribuinte declarante.
     */
    String NOME = "nome";

    /**
     * Chave para "tipoNI" que contém o tipo do Número de Inscrição do contribuinte.
     */
    String TIPO_NI = "tipoNI";

    /**
     * Chave para "UF" que é a identificação da Unidade da Federação.
     */
    String UF = "UF";

    /**
     * Chave para "retificador" que indica que o arquivo em questão é de retificação da declaração.
     */
    String INDICADOR_RETIFICADOR = "retificador";
    /**
     * Passado no argumento {@link Receitanet#INDICADOR_RETIFICADOR}, indica que se trata de
     * declaração original.
     */
    public int VALOR_INDICADOR_RETIFICADOR_ORIGINAL = 0;

    /**
     * Chave para "periodoCompetencia" que é o período de competência ao qual a declaração se
     * refere.
     */
    String PERIODO_COMPETENCIA = "periodoCompetencia";

    /**
     * Chave para "anoCompetencia" que é o ano de competência ao qual a declaração se refere.
     */
    String ANO_COMPETENCIA = "anoCompetencia";

    /**
     * Chave para "hashArquivo" que contém o hash do arquivo a ser transmitido.
     */
    String HASH_ARQUIVO = "hashArquivo";

    /**
     * Chave para "dadosValidador" que contém dados passados ao validador do Receitanet.
     */
    String DADOS_VALIDADOR = "dadosValidador";

    /**
     * Chave para "versaoDesenvolvimento".
     */
    String VERSAO_DESENVOLVIMENTO = "versaoDesenvolvimento";

    /**
     * Chave para "controleRFB".
     */
    String CONTROLE_RFB = "controleRFB";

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
     * Chave para "exercicioPA".
     */
    String EXERCICIO_PA = "exercicioPA";

    /**
     * Chave para "exercicioArquivo", o exercício da declaração.
     */
    String EXERCICIO_ARQUIVO = "exercicioArquivo";

    /**
     * Chave para "versaoPA", a versão em que deve ser aberto o PA.
     */
    String VERSAO_PA = "versaoPA";

    /**
     * Chave para "identificadorSistema", o identificador do Sistema a ser passado para o PA.
     */
    String IDENTIFICADOR_SISTEMA = "identificadorSistema";

    /**
     * Mapa imutável dos tipos de validação.
     */
    Map MAPA_VALIDACAO_TIPOS = Collections.unmodifiableMap(new TiposCamposLegado());

    /**
     * Valores possíveis para a indicação de assinatura: NAO_ASSINAR, ASSINAR e
     * ASSINAR_ULTIMO_CERTIFICADO.
     */
    int NAO_ASSINAR = 0;
    /**
     * NAO_ASSINAR, ASSINAR and ASSINAR_ULTIMO_CERTIFICADO are the values for forcarAssinatura in
     * the int overload of enviarDeclaracao and for each Integer in forcarAssinaturas. They share
     * numbers with the return codes: ASSINAR and ENVIO_ERRO are both 1, and NAO_ASSINAR and
     * ENVIO_OK are both 0. The compiler therefore does not catch one used in place of the other.
     */
    int ASSINAR = 1;
    /**
     * ASSINAR_ULTIMO_CERTIFICADO can be passed only through the int and List overloads. The
     * boolean parameter of the other enviarDeclaracao carries no third choice.
     */
    int ASSINAR_ULTIMO_CERTIFICADO = 2;

    /**
     * Método especializado de envio de declarações ao Receitanet.
     * 
     * @param janela
     *            Window - Janela a ser usada de referência.
     * @param arquivo
     *            File - Arquivo contendo a declaração que deve ser enviada.
     * @param assinar
     *            boolean - indica se o arquivo deve ser assinado digitalmente.
     * @param descricaoErroB
     *            StringBuffer - Usado para inserir uma descrição de uso externo.
     * @return {@link int} - Retorno, que pode ter os valores ENVIO_OK, ENVIO_OK_COM_MULTA ou
     *         ENVIO_ERRO
     */
    int enviarDeclaracao(Window janela, File arquivo, boolean assinar,
            StringBuffer descricaoErroB);

    /**
     * Método genérico de transmissão de arquivos pelo Receitanet.
     * 
     * @param dadosEnvio
     *            {@link Map} - Mapa contendo as chaves de acordo com as constantes desta
     *            interface.
     * @param assinar
     *            boolean - indica se o arquivo deve ser assinado digitalmente (este método não
     *            permite a assinatura).
     * @param descricaoErroB
     *            StringBuffer - Usado para inserir uma descrição de uso externo.
     * @return {@link int} - Retorno, que pode ter os valores ENVIO_OK, ENVIO_OK_COM_MULTA, 
     *         ENVIO_ERRO, ou ENVIO_NAO_REALIZADO
     */
    int enviar(Map dadosEnvio, boolean assinar, StringBuffer descricaoErroB);

    /**
     * Método especializado de envio de declarações ao Receitanet, com indicação do tipo de
     * assinatura.
     * 
     * @param janela
     *            Window - Janela a ser usada de referência.
     * @param arquivo
     *            File - Arquivo contendo a declaração que deve ser enviada.
     * @param forcarAssinatura
     *            Int - um dos valores {@link Receitanet#NAO_ASSINAR}, {@link Receitanet#ASSINAR} ou
     *             {@link Receitanet#ASSINAR_ULTIMO_CERTIFICADO}
     * @param descricaoErroB
     *            StringBuffer - Usado para inserir uma descrição de uso externo.
     * @return {@link int} - Retorno, que pode ter os valores ENVIO_OK, ENVIO_OK_COM_MULTA ou 
     *         ENVIO_ERRO
     */
    int enviarDeclaracao(Window janela, File arquivo, int forcarAssinatura, StringBuffer descricaoErroB);

    /**
     * Método para transmitir múltiplos arquivos.
     * 
     * @param janela
     *            Window - Janela a ser usada de referência.
     * 
     * @param arquivos
     *            List - Lista (de arquivos)
     * 
     * @param forcarAssinaturas
     *            List - Lista (de Integer) com a assinatura de cada arquivo: um dos valores
     *            {@link Receitanet#NAO_ASSINAR}, {@link Receitanet#ASSINAR} ou
     *            {@link Receitanet#ASSINAR_ULTIMO_CERTIFICADO}.
     * 
     * @param mensagens
     *            List - Receberá a mensagem de cada arquivo.
     * 
     * @param retornos
     *            List - Receberá o código de retorno de cada arquivo.
     * @return {@link int} - Retorno do envio.
     */
    int enviarDeclaracao(Window janela, List arquivos, List forcarAssinaturas,
            List mensagens, List retornos);
}
