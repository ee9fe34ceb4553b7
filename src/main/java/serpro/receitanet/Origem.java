package serpro.receitanet;

/**
 * Enumeração das possíveis origens de uma transmissão de arquivo legado. Usada no
 * argumento <i>origem</i> do método {@link ReceitanetModoServidor#enviarArquivoLegado}.
 * 
 * 
 */
public enum Origem {

    /**
     * A transmissão tem origem em aplicativo móvel.
     */
    APP_MOBILE("JM"),

    /**
     * A transmissão tem origem na web.
     */
    WEB("JS");

    private String _codigo;

    private Origem(String codigo) {
        _codigo = codigo;
    }

    public final String getCodigo() {
        return _codigo;
    }
}
