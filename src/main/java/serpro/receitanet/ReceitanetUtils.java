/*
 * Static helpers. One returns the configuration directory under the user's home. Another finds a
 * file named by a message key, looking first under a path stored in Java Preferences and then
 * under the working directory. Others read that preference through reflection and enforce non-null
 * arguments.
 */
package serpro.receitanet;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;

public final class ReceitanetUtils
{
    //-------------------------------------------------------------------------
    public static File getDiretorioConfig()
    {
        final String nomeArquivoConfig = MensagensReceitanet
                .getMensagem("receitanet.config.dir");
        final File arquivo = new File(
                System.getProperty("user.home"),
                nomeArquivoConfig);
        if (!arquivo.exists())
        {
            // Creates the directory and any missing parents on first use.
            arquivo.mkdirs();
        }
        return arquivo;
    }
    //-------------------------------------------------------------------------
    public static String localizarArquivo(final String nomeArquivo)
            throws FileNotFoundException, MalformedURLException
    {
        // The argument is a message key; the actual file name is the message's value.
        final String nomeInformado = MensagensReceitanet.getMensagem(nomeArquivo);
        File tentativa = new File(getRaizPreferencias(), nomeInformado);
        if (tentativa.exists())
        {
            // Returns the file as a file: URL string.
            return tentativa.toURI().toURL().toExternalForm();
        }

        tentativa = new File(System.getProperty("user.dir"), nomeInformado);
        if (tentativa.exists())
        {
            return tentativa.toURI().toURL().toExternalForm();
        }

        // The exception carries the working-directory path, the last location tried.
        throw new FileNotFoundException(tentativa.getAbsolutePath());
    }
    //-------------------------------------------------------------------------
    private static String getRaizPreferencias()
    {
        try
        {
            // The system root is tried first. An empty result or any exception falls back to the
            // user root, and if that also fails the result is "".
            String resultado = lerPreferencia("systemRoot");
            if (resultado.length() != 0) //NOPMD
            {
                return resultado;
            }
            return lerPreferencia("userRoot");
        }
        catch (Exception ex) //NOPMD
        {
            try
            {
                return lerPreferencia("userRoot");
            }
            catch (Exception e) //NOPMD
            {
                return "";
            }
        }
    }
    //-------------------------------------------------------------------------
    private static String lerPreferencia(final String nome)
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException
    {
        // The Preferences class is reached through reflection: the static root method named by
        // nome, then the fixed node, then the "Path" key with "" as the default value.
        Class classePreferences = Class.forName("java.util.prefs.Preferences");
        Method metodo = classePreferences.getMethod(nome, null);
        Object preferences = metodo.invoke(null, null);

        metodo = classePreferences.getMethod("node", String.class);
        preferences = metodo.invoke(preferences, "br/gov/serpro/receitanet");

        metodo = classePreferences.getMethod("get", String.class, String.class);
        return (String) metodo.invoke(preferences, "Path", "");
    }
    //-------------------------------------------------------------------------
    public static void verificarNaoNulo(final Object objeto, final String mensagem)
    {
        // Throws NullPointerException carrying the caller's message.
        if (objeto == null)
        {
            throw new NullPointerException(mensagem);
        }
    }
    //-------------------------------------------------------------------------
}
