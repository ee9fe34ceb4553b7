package serpro.receitanet;

/**
 * Interface comum a todas as representações do layout "novo" de arquivos do Receitanet.
 * 
 */
interface ArquivoReceita {

    /**
     * Devolve o sequencial no cabeçalho do arquivo.
     * 
     * @return {@link long} - Sequencial do arquivo.
     */
    long getSequencial();

    /**
     * Devolve a "versão" contida no cabeçalho do arquivo.
     * 
     * @return {@link String} - Versão, ou <code>null</code> no caso da versão vazia.
     */
    String getVersao();

    /**
     * Informa se o formato aparenta ser válido, conforme layout do Receitanet.
     * 
     * @return boolean - indicador de arquivo válido.
     */
    boolean isFormatoValido();

    /**
     * Informa se o arquivo traz alguma assinatura.
     * 
     * @return boolean - indicador de presença de assinatura.
     */
    boolean hasAssinatura();

    /**
     * Informa se o arquivo é retificador.
     * 
     * @return boolean - indicador de retificador.
     */
    boolean isRetificador();

    /**
     * Devolve o tipo do NI do contribuinte que gerou o arquivo.
     * 
     * @return {@link TipoIdentificacao} - Tipo do NI.
     */
    TipoIdentificacao getTipoNI();

    /**
     * Devolve o NI do contribuinte que gerou o arquivo.
     * 
     * @return {@link String} - NI.
     */
    String getNI();

    /**
     * Devolve o exercício do período de apuração informado no cabeçalho do arquivo.
     * 
     * @return {@link Integer} - Exercício.
     */
    Integer getExercicio();

    /**
     * Devolve o conteúdo do arquivo que segue o cabeçalho.
     * 
     * @return byte[] - Conteúdo, vazio no caso de inexistência.
     */
    byte[] getConteudo();

    /**
     * Devolve o digito do período de competência.
     * 
     * @return int - Digito.
     */
    int getPeriodoCompetencia();

    /**
     * Devolve a sigla da unidade federativa informada no cabeçalho do arquivo.
     * 
     * @return {@link String} - UF.
     */
    String getUf();

    /**
     * Devolve o código do sistema gerador do arquivo.
     * 
     * @return {@link Integer} - Código do sistema.
     */
    Integer getCodigoSistema();

    /**
     * Devolve o código anterior informado no cabeçalho do arquivo.
     * 
     * @return {@link String} - Código, ou <code>null</code> no caso de campo vazio.
     */
    String getCodigoAnterior();

    /**
     * Devolve o nome que consta no cabeçalho do arquivo.
     * 
     * @return {@link String} - Nome.
     */
    String getNome();

    /**
     * Devolve o programa (tipo de arquivo) informado no cabeçalho do arquivo.
     * 
     * @return {@link String} - Programa, sem espaços nas pontas.
     */
    String getPrograma();

    /**
     * Devolve a quantidade de assinaturas informada no cabeçalho do arquivo.
     * 
     * @return {@link Integer} - Quantidade de assinaturas, ou <code>null</code> se em branco.
     */
    Integer getQuantidadeAssinaturas();

    /**
     * Devolve do tamanho do arquivo recebido sem as assinaturas informadas no cabeçalho.
     * 
     * @return {@link Integer} - Tamanho, ou <code>null</code> se em branco.
     */
    Integer getTamanhoSemAssinaturas();

    /**
     * Devolve o tamanho do cabeçalho do arquivo.
     * 
     * @return {@link int} - Tamanho.
     */
    int getTamanhoCabecalho();
}
