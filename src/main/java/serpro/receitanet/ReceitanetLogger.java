/*
 * Single enum instance that owns the "serpro.receitanet" logger, the same one
 * ReceitanetException.registrar writes to. Construction sets the level to OFF with a HandlerNulo
 * as the only handler, so nothing is recorded until adicionarArquivo raises the level to INFO and
 * attaches a file, or configurar installs another level and handler. Every access to the logger,
 * configuration and logging alike, locks on the logger object, so a record is never published
 * while handlers are being swapped.
 */
package serpro.receitanet;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public enum ReceitanetLogger
{
    SINGLETON;
    //-------------------------------------------------------------------------
    private Logger logger = Logger.getLogger("serpro.receitanet");
    /**
     * While false, adicionarArquivo and configurar return at once; the logging methods ignore it.
     */
    private boolean ativo = true;
    //-------------------------------------------------------------------------
    ReceitanetLogger()
    {
        configurar(Level.OFF, new HandlerNulo());
    }
    //-------------------------------------------------------------------------
    final void adicionarArquivo()
    {
        // Adicionar Handler para as mensagens
        if (!ativo)
        {
            return;
        }
        synchronized (logger)
        {
            // The file lives in the configuration directory, named by a message key; an unknown
            // key gives a name wrapped in exclamation marks.
            File logFile = new File(
                    ReceitanetUtils.getDiretorioConfig(),
                    MensagensReceitanet.getMensagem("receitanet.config.logFile"));
            logger.setLevel(Level.INFO);
            Handler handler;
            try
            {
                // The file handler is added next to the existing handlers, not in place of them.
                handler = new FileHandler(logFile.getAbsolutePath());
                logger.addHandler(handler);
            }
            catch (IOException logException)
            {
                // Failure to open the file is reported on standard error only; the level stays
                // INFO and the earlier handlers remain.
                System.err.println("Log desabilitado.");
                logException.printStackTrace();
            }
        }
    }
    //-------------------------------------------------------------------------
    final void configurar(final Level level, final Handler handler)
    {
        // Substitui o nível e os handlers do log pelos informados.
        if (!ativo)
        {
            return;
        }
        ReceitanetUtils.verificarNaoNulo(level, "Nível de log não foi informado");
        ReceitanetUtils.verificarNaoNulo(handler, "Handler de log não foi informado");
        synchronized (logger)
        {
            logger.setLevel(level);
            // Removing then adding leaves the given handler as the only one, at the given level.
            removerHandlers();
            logger.addHandler(handler);
        }
    }
    //-------------------------------------------------------------------------
    private void removerHandlers()
    {
        // Remove todos os handlers do Logger.
        synchronized (logger)
        {
            // The loop walks the returned array, so each removal from the logger leaves the
            // iteration unaffected.
            Handler[] handlers = logger.getHandlers();
            for (Handler handler : handlers)
            {
                logger.removeHandler(handler);
            }
        }
    }
    //-------------------------------------------------------------------------
    public final void registrar(
            final Level level,
            final String msg,
            final Throwable thrown)
    {
        synchronized (logger)
        {
            logger.log(level, msg, thrown);
        }
    }
    //-------------------------------------------------------------------------
    public final void severo(final String msg)
    {
        synchronized (logger)
        {
            logger.severe(msg);
        }
    }
    //-------------------------------------------------------------------------
    public final void avisar(final String msg, final IOException thrown)
    {
        synchronized (logger)
        {
            logger.log(Level.WARNING, msg, thrown);
        }
    }
    //-------------------------------------------------------------------------
    public final void informar(final String msg)
    {
        synchronized (logger)
        {
            logger.info(msg);
        }
    }
    //-------------------------------------------------------------------------
    public final Logger getLogger()
    {
        return logger;
    }
    //-------------------------------------------------------------------------
}
