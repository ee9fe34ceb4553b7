/*
 * Resolves message keys to text, looking first in the calling thread's overrides, then in
 * process-wide overrides, then in two resource bundles loaded once when the class initializes.
 * definirLocal and definirGlobal fill the two override maps, and the other getters build on
 * getMensagem, so overrides also change formatted, character and boolean results. A key found
 * nowhere comes back as itself between exclamation marks.
 */
package serpro.receitanet;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class MensagensReceitanet
{
    private static final ResourceBundle bundleGui = ResourceBundle
            .getBundle("serpro.receitanet.recursos.gui");
    private static final ResourceBundle bundleReceitanet = ResourceBundle
            .getBundle("serpro.receitanet.recursos.receitanet");
    private static final Map globais = new HashMap();
    /**
     * Holds a separate map per thread; entries put through definirLocal are seen only by the
     * thread that put them.
     */
    private static final ThreadLocal locais = new MapaThreadLocal();
    //-------------------------------------------------------------------------
    public static String formatarMensagem(final String key, final Object[] args)
    {
        // Looks up the pattern, then fills placeholders: pattern "Arquivo {0}" with args {"a.txt"}
        // gives "Arquivo a.txt".
        return MessageFormat.format(getMensagem(key), args);
    }
    //-------------------------------------------------------------------------
    public static char getCaractere(final String key)
    {
        // A missing key returns '!' because the fallback text starts with it; an empty message
        // throws StringIndexOutOfBoundsException.
        return getMensagem(key).charAt(0);
    }
    //-------------------------------------------------------------------------
    public static String getMensagem(final String key)
    {
        synchronized (locais)
        {
            final Map variaveisLocal = (Map) locais.get();
            if (variaveisLocal.containsKey(key))
            {
                return (String) variaveisLocal.get(key);
            }
        }

        synchronized (globais)
        {
            if (globais.containsKey(key))
            {
                return (String) globais.get(key);
            }
        }
        try
        {
            return bundleGui.getString(key);
        }
        catch (Exception exception)
        {
            try
            {
                return bundleReceitanet.getString(key);
            }
            catch (MissingResourceException e)
            {
                // Fallback for a key absent from both bundles: key "x.y" yields "!x.y!".
                final StringBuilder sb = new StringBuilder();
                sb.append('!');
                sb.append(key);
                sb.append('!');
                return sb.toString();
            }
        }
    }
    //-------------------------------------------------------------------------
    public static boolean getBooleano(final String key)
    {
        // True only when the text is "true" in any letter case, so a missing key gives false.
        return Boolean.valueOf(getMensagem(key));
    }
    //-------------------------------------------------------------------------
    public static void definirGlobal(final String key, final String value)
    {
        synchronized (globais)
        {
            globais.put(key, value);
        }
    }
    //-------------------------------------------------------------------------
    public static void definirLocal(final String key, final String value)
    {
        synchronized (locais)
        {
            ((Map) locais.get()).put(key, value);
        }
    }
    //-------------------------------------------------------------------------
}
