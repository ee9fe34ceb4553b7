package serpro.receitanet;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Handler de log que descarta todos os registros.
 */
final class HandlerNulo extends Handler
{
    //-------------------------------------------------------------------------
    @Override
    public void publish(final LogRecord record)
    {
    }
    //-------------------------------------------------------------------------
    @Override
    public void flush()
    {
    }
    //-------------------------------------------------------------------------
    @Override
    public void close()
    {
    }
    //-------------------------------------------------------------------------
}
