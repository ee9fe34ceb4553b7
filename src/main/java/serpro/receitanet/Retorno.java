package serpro.receitanet;

import java.util.Arrays;

/**
 * Objeto de retorno da transmissão do Receitanet.
 * 
 * 
 */
public class Retorno {

    private boolean sucesso;
    private boolean multaPresente;
    private String mensagem;
    private byte[] recibo;

    private Retorno() {
    }

    static Retorno criarSucessoSemMulta(byte[] recibo, String mensagem) {
        Retorno retorno = new Retorno();
        retorno.recibo = recibo;
        retorno.mensagem = mensagem;
        retorno.sucesso = true;
        retorno.multaPresente = false;
        return retorno;
    }

    static Retorno criarSucessoComMulta(byte[] recibo, String mensagem) {
        Retorno retorno = new Retorno();
        retorno.recibo = recibo;
        retorno.mensagem = mensagem;
        retorno.sucesso = true;
        retorno.multaPresente = true;
        return retorno;
    }

    static Retorno criarFalha(String mensagem) {
        Retorno retorno = new Retorno();
        retorno.mensagem = mensagem;
        retorno.sucesso = false;
        retorno.multaPresente = false;
        return retorno;
    }

    /**
     * Sucesso com presença de multa.
     * 
     * @return boolean - Resultado.
     */
    public boolean isSucessoComMulta() {
        return sucesso && multaPresente;
    }

    /**
     * Sucesso sem multa.
     * 
     * @return boolean - Resultado.
     */
    public boolean isSucessoSemMulta() {
        return sucesso && !multaPresente;
    }

    /**
     * Falha: não há recibo, há textos em {@link Retorno#getMensagem()}.
     * 
     * @return boolean - Resultado.
     */
    public boolean isFalha() {
        return !sucesso;
    }

    /**
     * Devolve a mensagem de acordo com a resposta do sistema.
     * 
     * @return {@link String} - Mensagem.
     */
    public String getMensagem() {
        return mensagem;
    }

    /**
     * Devolve o recibo da transmissão. Lança {@link IllegalStateException} em caso de falha.
     * 
     * @return byte[] - Recibo em forma de array de bytes.
     */
    public byte[] getRecibo() {
        if (!sucesso) {
            throw new IllegalStateException("A transmissão falhou, não há recibo.");
        }
        return recibo;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Retorno [sucesso=");
        builder.append(sucesso);
        builder.append(", multaPresente=");
        builder.append(multaPresente);
        builder.append(", mensagem=");
        builder.append(mensagem);
        builder.append(", recibo=");
        builder.append(Arrays.toString(recibo));
        builder.append("]");
        return builder.toString();
    }
}
