/*
 * Provides a test-mode Configuration that returns the environment, test configuration, taxpayer IP
 * and transmission code fixed at construction. The arguments passed to resolvePort and
 * resolveLocalIp are ignored. ModoServidorPadrao builds one for each transmission.
 */
package serpro.receitanet;

final class ContextoTesteSimples implements Configuration
{
    private Ambiente ambiente;
    private ConfiguracaoTeste configuracao;
    private String ipContribuinte;
    private int codigoTransmissao;
    //-------------------------------------------------------------------------
    public ContextoTesteSimples(Ambiente ambiente, ConfiguracaoTeste configuracao, String ipContribuinte,
            int codigoTransmissao)
    {
        // Verifica se o ambiente e a configuração foram informados.
        ReceitanetUtils.verificarNaoNulo(ambiente, "Ambiente não informado");
        // Environment and configuration are required here; the IP is not checked, because the
        // caller rejects a null IP before this point.
        ReceitanetUtils.verificarNaoNulo(configuracao, "Configuração de teste não informada");
        // Inicializa os campos com os parâmetros recebidos.
        this.ambiente = ambiente;
        this.configuracao = configuracao;
        this.ipContribuinte = ipContribuinte;
        this.codigoTransmissao = codigoTransmissao;
    }
    //-------------------------------------------------------------------------
    @Override
    public final Ambiente getEnvironment()
    {
        return ambiente;
    }
    //-------------------------------------------------------------------------
    @Override
    public final boolean isTestMode()
    {
        // Always reports test mode, whatever the environment.
        return true;
    }
    //-------------------------------------------------------------------------
    @Override
    public final ConfiguracaoTeste getTestConfig()
    {
        return configuracao;
    }
    //-------------------------------------------------------------------------
    @Override
    public final int resolvePort(int port)
    {
        // Returns the transmission code instead of a port, whatever is passed in; the
        // three-argument enviarArquivoLegado supplies 0.
        return codigoTransmissao;
    }
    //-------------------------------------------------------------------------
    @Override
    public final String resolveLocalIp(String localIp)
    {
        // Returns the taxpayer IP given at construction and ignores localIp.
        return ipContribuinte;
    }
    //-------------------------------------------------------------------------

}
