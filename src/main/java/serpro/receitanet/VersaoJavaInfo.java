/*
 * Records at class load a number from a chain of class probes, readable through getVersaoAtual,
 * and offers a text pairing the runtime's version and name.
 */
package serpro.receitanet;

/**
 * Carrega informações sobre a versão de Java em uso.
 */
public final class VersaoJavaInfo
{
    //-------------------------------------------------------------------------
    private static int versao;
    //-------------------------------------------------------------------------
    static
    {
        // Each step raises versao only after the previous class was found; the first missing class
        // throws and skips the rest, so versao keeps the last value reached, e.g. 15 when
        // java.lang.management.LockInfo is absent.
        try
        {
            versao = 10; //NOPMD
            Class.forName("java.lang.Void");
            versao = 11;
            Class.forName("java.lang.ThreadLocal");
            versao = 12;
            Class.forName("java.lang.StrictMath");
            versao = 13;
            Class.forName("java.lang.CharSequence");
            versao = 14;
            Class.forName("java.lang.Appendable");
            versao = 15;
            Class.forName("java.lang.management.LockInfo");
            versao = 16;
        }
        catch (ClassNotFoundException e) //NOPMD
        {
        }
    }
    //-------------------------------------------------------------------------
    public static int getVersaoAtual()
    {
        return versao;
    }
    //-------------------------------------------------------------------------
    public static String getDescricaoJava()
    {
        String result = System.getProperty("java.version");
        // A missing property appears as the text null, since string concatenation renders null
        // that way.
        result += ";" + System.getProperty("java.runtime.name");
        return result;
    }
    //-------------------------------------------------------------------------
}
