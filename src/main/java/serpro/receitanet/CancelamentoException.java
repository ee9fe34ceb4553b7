/*
 * Unchecked exception whose optional key is resolved to text through MensagensReceitanet; it keeps
 * the default WARNING log level.
 */
package serpro.receitanet;

public final class CancelamentoException extends ReceitanetException
{
    public CancelamentoException()
    {
    }
    //-------------------------------------------------------------------------
    public CancelamentoException(final String key)
    {
        super(key);
    }
    //-------------------------------------------------------------------------
}
