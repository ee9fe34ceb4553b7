/*
 * Internal-error exception that every constructor marks SEVERE, whichever one builds it.
 */
package serpro.receitanet;

public final class ErroInternoException extends ReceitanetException
{
    public ErroInternoException()
    {
        marcarSevero();
    }
    //-------------------------------------------------------------------------
    public ErroInternoException(final String key)
    {
        // The message always comes from the fixed key; the caller's key only becomes detalhe, so
        // it shows in registrar's log line and not in getMessage.
        super("controle.erro.erro_interno");
        marcarSevero();
        comDetalhe(key);
    }
    //-------------------------------------------------------------------------
    public ErroInternoException(final String key, final Exception causa)
    {
        super("controle.erro.erro_interno", causa);
        marcarSevero();
        comDetalhe(key);
    }
    //-------------------------------------------------------------------------
	public ErroInternoException(CloneNotSupportedException e) {
		// The message becomes the clone failure's toString, with no detalhe set.
		super(e);
		marcarSevero();
	}
    //-------------------------------------------------------------------------
}
