/*
 * Entry point for server-side transmission of a file supplied as bytes. enviarArquivoLegado
 * disables the GUI, checks the inputs, blocks disallowed files, processes the file, points the
 * message settings at the environment's server, transmits, and converts the receipt into a
 * Retorno. Exceptions are logged and returned as failure results instead of being propagated. The
 * instance holds the environment and a test configuration, which configurarParaTeste may replace
 * outside production.
 */
package serpro.receitanet;

import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;

import serpro.receitanet.gui.MessageDialogs;

final class ModoServidorPadrao implements ReceitanetModoServidor
{
    private final Ambiente ambiente;
    /**
     * Not final because configurarParaTeste replaces it; the constructor gives it a default.
     */
    private ConfiguracaoTeste configuracao;
    //-------------------------------------------------------------------------
    public ModoServidorPadrao(final Ambiente env)
    {
        if (env == null)
        {
            throw new NullPointerException();
        }
        ambiente = env;
        // The default configuration enables the validator, requires a signature and uses the real
        // date.
        configuracao = new ConfiguracaoTeste();
        configuracao.ativarValidador();
        configuracao.obrigarAssinatura();
        configuracao.usarDataReal();
    }
    //-------------------------------------------------------------------------
    @Override
    public final Ambiente getAmbiente()
    {
        return ambiente;
    }
    //-------------------------------------------------------------------------
    @Override
    public final void configurarLog(final Level nivel, final Handler manipulador)
    {
        ReceitanetUtils.verificarNaoNulo(nivel, "Nível de log não foi informado");
        ReceitanetUtils
                .verificarNaoNulo(manipulador, "Handler de log não foi informado");
        // Logging setup is delegated to the shared logger singleton after both arguments are
        // checked.
        ReceitanetLogger.SINGLETON.configurar(nivel, manipulador);
    }
    //-------------------------------------------------------------------------
    @Override
    public final Retorno enviarArquivoLegado(
            final byte[] arquivo,
            final Origem origem,
            final String ipContribuinte,
            final int codigoTransmissao)
    {
        try
        {
            // No GUI in server mode: the null display is used and progress display is turned off
            // globally, which also affects later use of MessageDialogs.
            MessageDialogs.useNullDisplay();
            MensagensReceitanet.definirGlobal("gui.progresso.exibir", "false");

            // An empty array is rejected in the same way as null.
            if (arquivo == null || arquivo.length == 0)
            {
                return Retorno
                        .criarFalha("O conteúdo do arquivo a ser transmitido não foi informado.");
            }
            if (origem == null)
            {
                return Retorno.criarFalha(
                        "A origem da transmissão não foi informada.");
            }
            if (ipContribuinte == null)
            {
                return Retorno.criarFalha("O IP do contribuinte não foi informado.");
            }
            final ArquivoTransmissao file = new InMemoryReceitaFile(arquivo);

            // Blocked files are rejected before processing; validar checks again after processar
            // has run.
            if (file.isBloqueioJava())
            {
                throw new ControleException("controle.erro.bloqueio_java");
            }

            // Variável usada para verificar se é uma versão de desenvolvimento.
            boolean isDesenvolvimento = file.isDesenvolvimento();
            // Proceeds unless the build is a production build and the file is a development
            // version; that single combination raises the informative MensagemException.
            if (!MensagensReceitanet.getBooleano("build.producao")
                    || !isDesenvolvimento)
            {

                MensagensReceitanet.definirLocal("receitanet.origem", origem.getCodigo());
                MensagensReceitanet.definirGlobal("receitanet.origem.instalacao", "S");

                validar(file);
                // The address and port must be set before the Transmitter runs, because
                // getServidor and getPorta read these settings.
                MensagensReceitanet.definirLocal("transmissao.servidor",
                        ambiente.getEnderecoServidor());
                MensagensReceitanet.definirLocal("transmissao.servidor.porta",
                        ambiente.getPorta());

                final Transmitter transmitter = new Transmitter(
                        file,
                        new ContextoTesteSimples(
                                ambiente,
                                configuracao,
                                ipContribuinte,
                                codigoTransmissao));
                // The call is marked as coming from the library before transmit runs.
                transmitter.markLibraryCall();
                transmitter.transmit();
                final List receipts = transmitter.getReceipts();
                final ReciboGravador recibo = file.getRecibo();

                String mensagem = "";
                // Only the first receipt message is used. An empty list leaves the message as "".
                if (receipts.size() > 0)
                {
                    final String receipt = (String) receipts.get(0);
                    // A null message means the server sent no text; the message key chosen depends
                    // on whether a receipt was still recorded on the file.
                    if (receipt == null)
                    {
                        if (recibo == null)
                        {
                            mensagem = MensagensReceitanet
                                    .getMensagem("transmissao.erro.servidor_silencioso");
                        }
                        else
                        {
                            mensagem = MensagensReceitanet.getMensagem(
                                    "transmissao.erro.servidor_silencioso_tem_recibo");
                        }
                    }
                    else
                    {
                        mensagem = receipt;
                    }
                }

                // Without a receipt the result is a failure even when a message exists; otherwise
                // isComMulta chooses which success variant carries the receipt bytes.
                if (recibo == null)
                {
                    return Retorno.criarFalha(mensagem);
                }
                else if (recibo.isComMulta())
                {
                    return Retorno.criarSucessoComMulta(file.getRecibo().getBytes(), mensagem);
                }
                else
                {
                    return Retorno.criarSucessoSemMulta(file.getRecibo().getBytes(), mensagem);
                }
            }
            else
            {
                throw new MensagemException("msg.erro.arquivo_invalido.versao_desenv")
                        .marcarInformativo();
            }
        }
        catch (ReceitanetException exception)
        {
            // Domain exceptions are logged and their own message is returned to the caller.
            ReceitanetLogger.SINGLETON.registrar(Level.SEVERE,
                    "Exceção registrada.", exception);
            return Retorno.criarFalha(exception.getMessage());
        }
        catch (RuntimeException exception)
        {
            // Any other unchecked exception is logged and answered with a generic internal-error
            // message.
            ReceitanetLogger.SINGLETON.registrar(Level.SEVERE,
                    "Exceção não checada inesperada.", exception);
            return Retorno.criarFalha(
                    MensagensReceitanet.getMensagem("controle.erro.erro_interno"));
        }
    }
    //-------------------------------------------------------------------------
    @Override
    public final Retorno enviarArquivoLegado(
            final byte[] arquivo,
            final Origem origem,
            final String ipContribuinte)
    {
        // Delegates with transmission code 0, which ContextoTesteSimples then returns as the port.
        return enviarArquivoLegado(arquivo, origem, ipContribuinte, 0);
    }
    //-------------------------------------------------------------------------
    private static void validar(final ArquivoTransmissao file)
    {
        try
        {
            // Processing must come first; the block check is repeated afterwards.
            file.processar();
            if (file.isBloqueioJava())
            {
                throw new ControleException("controle.erro.bloqueio_java");
            }
        }
        catch (ReceitanetException re)
        {
            // ReceitanetException is rethrown unchanged so its message reaches the caller; this
            // catch must stay ahead of the Exception catch.
            throw re;
        }
        catch (Exception exception)
        {
            // Any other exception is wrapped with error code 0.
            throw new CodigoErroException(exception, 0);
        }
    }
    //-------------------------------------------------------------------------
    @Override
    public final void configurarParaTeste(final ConfiguracaoTeste configuracao)
    {
        ReceitanetUtils.verificarNaoNulo(configuracao,
                "Configuração de teste precisa ser informada.");
        // Test configurations are refused when the environment is production.
        if (ambiente.isProducao())
        {
            throw new IllegalStateException(
                    "Não é permitido usar configurações de teste no ambiente de produção.");
        }
        // Stores the result of criarCopia rather than the caller's object.
        this.configuracao = configuracao.criarCopia();
    }
    //-------------------------------------------------------------------------

}
