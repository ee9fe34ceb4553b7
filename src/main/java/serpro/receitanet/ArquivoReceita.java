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
     * Devolve o exercício do PGD contido no cabeçalho do arquivo.
     * 
     * @return {@link String} - Exercício do PGD, ou <code>null</code> no caso do campo vazio.
     */
    String getExercicioPGD();

    /**
     * Informa se o formato aparenta ser válido, conforme layout do Receitanet.
     * 
     * @return boolean - indicador de arquivo válido.
     */
    boolean isFormatoValido();

    /**
     * Informa se o arquivo foi gerado por uma versão de desenvolvimento.
     * 
     * @return boolean - indicador de versão de desenvolvimento.
     */
    boolean isDesenvolvimento();

    /**
     * Informa se o arquivo pode ser assinado.
     * 
     * @return boolean - indicador de arquivo certificável.
     */
    boolean isCertificavel();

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
     * Devolve o código do tipo de arquivo informado no cabeçalho do arquivo.
     * 
     * @return {@link Integer} - Código do tipo de arquivo.
     */
    Integer getCodigoTipoArquivo();

    /**
     * Devolve o conteúdo do arquivo que segue o cabeçalho.
     * 
     * @return byte[] - Conteúdo, vazio no caso de inexistência.
     */
    byte[] getConteudo();

    /**
     * Devolve o digito da retificadora.
     * 
     * @return int - Digito.
     */
    int getRetificadora();

    /**
     * Devolve a sigla da unidade federativa informada no cabeçalho do arquivo.
     * 
     * @return {@link String} - UF.
     */
    String getUf();

    /**
     * Devolve a versão do PGD que gerou o arquivo.
     * 
     * @return {@link Integer} - Versão do PGD.
     */
    Integer getVersaoPGD();

    /**
     * Devolve o exercício do arquivo informado no cabeçalho do arquivo.
     * 
     * @return {@link String} - Exercício, ou <code>null</code> no caso de campo vazio.
     */
    String getExercicioArquivo();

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
     * Devolve o período de competência informado no cabeçalho do arquivo.
     * 
     * @return {@link Integer} - Período de competência, ou <code>null</code> se em branco.
     */
    Integer getPeriodoCompetencia();

    /**
     * Devolve o ano de competência informado no cabeçalho do arquivo.
     * 
     * @return {@link Integer} - Ano de competência, ou <code>null</code> se em branco.
     */
    Integer getAnoCompetencia();

    /**
     * Devolve o tamanho do cabeçalho do arquivo.
     * 
     * @return {@link int} - Tamanho.
     */
    int getTamanhoCabecalho();
}
