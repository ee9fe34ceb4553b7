/*
 * Base unchecked exception for the package, carrying an integer code, a log level and an optional
 * detail string, each set through chaining methods that return the same instance. Constructors
 * that take a key resolve it at once through MensagensReceitanet, so the text reflects overrides
 * active on the constructing thread. registrar writes the exception to the "serpro.receitanet"
 * logger, the one ReceitanetLogger configures, and getMessage adds a transmission-failure header
 * unless the text starts with '$'.
 */
package serpro.receitanet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ReceitanetException extends RuntimeException
{
    /**
     * Zero until setCodigo is called.
     */
    private int codigo;
    /**
     * Level used by registrar; marcarSevero and marcarInformativo replace it, and the last call
     * wins.
     */
    private Level nivelLog = Level.WARNING;
    private String detalhe;
    //-------------------------------------------------------------------------
    public ReceitanetException()
    {
        // Não há mensagem de explicação
    }
    //-------------------------------------------------------------------------
    public ReceitanetException(final String chaveMensagem)
    {
       super(MensagensReceitanet.getMensagem(chaveMensagem));
    }
    //-------------------------------------------------------------------------
    public ReceitanetException(final Throwable causa)
    {
        // The message becomes the cause's toString, or null for a null cause, and getMessage then
        // adds the header to it.
        super(causa);
    }
    //-------------------------------------------------------------------------
    public ReceitanetException(final String chaveMensagem, final Throwable causa)
    {
        super(MensagensReceitanet.getMensagem(chaveMensagem), causa);
    }
    //-------------------------------------------------------------------------
    public ReceitanetException(final String key, final String[] args, final Throwable cause)
    {
        // Each {n} placeholder in the key's pattern is filled from args by position.
        super(MensagensReceitanet.formatarMensagem(key, args), cause);
    }
    //-------------------------------------------------------------------------
    public final int getCodigo()
    {
        return codigo;
    }
    //-------------------------------------------------------------------------
    public final ReceitanetException setCodigo(final int valor)
    {
        codigo = valor;
        return this;
    }
    //-------------------------------------------------------------------------
    public final ReceitanetException marcarSevero()
    {
        nivelLog = Level.SEVERE;
        return this;
    }
    //-------------------------------------------------------------------------
    public final ReceitanetException marcarInformativo()
    {
        nivelLog = Level.INFO;
        return this;
    }
    //-------------------------------------------------------------------------
    public final ReceitanetException registrar()
    {
        String trace = "";
        // The cause's stack trace is rendered to text and embedded in the message, while this
        // exception itself is passed as the record's thrown value.
        Throwable causa = getCause();
        if (causa != null)
        {
            StringWriter recipiente = new StringWriter();
            causa.printStackTrace(new PrintWriter(recipiente));
            trace = recipiente.getBuffer().toString();
        }
        if (detalhe != null)
        {
            // With detalhe "abc" and no cause the text is "Exceção registrada. (abc)[[]]".
            Logger.getLogger("serpro.receitanet").log(nivelLog,
                    new StringBuilder("Exceção registrada. ("
                            ).append(
                                    detalhe
                                    ).append(
                                            ")[["
                                    ).append(
                                            trace
                                            ).append(
                                                    "]]"
                            ).toString(),
                    this);
        }
        else
        {
            Logger.getLogger("serpro.receitanet").log(nivelLog,
                    new StringBuilder("Exceção registrada."
                            ).append(
                                    "[["
                                    ).append(
                                            trace
                                            ).append(
                                                    "]]"
                            ).toString(),
                    this);
        }
        // Returning this lets logging and throwing share one expression, as in throw
        // ex.registrar().
        return this;
    }
    //-------------------------------------------------------------------------
    public final ReceitanetException comDetalhe(final String valor)
    {
        detalhe = valor;
        return this;
    }
    //-------------------------------------------------------------------------
    @Override
    public String getMessage()
    {
        String message = super.getMessage();
        // Null and empty messages pass through untouched, which also guards the charAt(0) below.
        if (message == null || message.length() == 0)
        {
            return message;
        }
        else
        {
            // Text "Falha" becomes "ERRO!\nO ARQUIVO NÃO FOI TRANSMITIDO.\nFalha", and an
            // unresolved "!k!" gets the same header; text "$Falha" becomes "Falha", the '$' only
            // suppressing the header and being removed.
            if (message.charAt(0) != '$')
            {
                StringBuilder sb = new StringBuilder();
                sb.append("ERRO!\n");
                sb.append("O ARQUIVO NÃO FOI TRANSMITIDO.\n");
                sb.append(message);
                return sb.toString();
            }
            else
                return message.substring(1);
        }
    }
    //-------------------------------------------------------------------------

}
