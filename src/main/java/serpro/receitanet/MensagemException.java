/*
 * Exception carrying a resolved message, logged at the default WARNING level.
 */
package serpro.receitanet;

public final class MensagemException extends ReceitanetException
{
    public MensagemException()
    {
    }
    //-------------------------------------------------------------------------
    public MensagemException(final String mensagem)
    {
        // Despite the parameter name, the string is used as a message key; an unknown key yields
        // the key wrapped in exclamation marks.
        super(mensagem);
    }
    //-------------------------------------------------------------------------
    public MensagemException(final String key, final Exception causa)
    {
        super(key, causa);
    }
    //-------------------------------------------------------------------------
}
