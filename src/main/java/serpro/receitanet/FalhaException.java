/*
 * Unchecked failure exception; the optional argument is a message key looked up through
 * MensagensReceitanet, and logging stays at WARNING.
 */
package serpro.receitanet;

public final class FalhaException extends ReceitanetException
{
    public FalhaException()
    {
    }
    //-------------------------------------------------------------------------
    public FalhaException(final String key)
    {
        super(key);
    }
    //-------------------------------------------------------------------------
}
