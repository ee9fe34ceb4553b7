/*
 * File-reading exception that every constructor marks SEVERE, so registrar logs it at that level;
 * a given key is resolved through MensagensReceitanet.
 */
package serpro.receitanet;

public final class LeituraArquivoException extends ReceitanetException
{
    public LeituraArquivoException()
    {
        marcarSevero();
    }
    //-------------------------------------------------------------------------
    public LeituraArquivoException(final String key)
    {
        super(key);
        marcarSevero();
    }
    //-------------------------------------------------------------------------
    public LeituraArquivoException(final String key, final Exception causa)
    {
        // registrar later adds the cause's stack trace to the log text.
        super(key, causa);
        marcarSevero();
    }
    //-------------------------------------------------------------------------
}
