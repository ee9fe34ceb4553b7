/*
 * Wraps a cause and stores an integer code, readable later through getCodigo.
 */
package serpro.receitanet;

public final class CodigoErroException extends ReceitanetException
{
    public CodigoErroException(final Throwable e, final int cod)
    {
        super(e);
        setCodigo(cod);
    }
    //-------------------------------------------------------------------------
}
