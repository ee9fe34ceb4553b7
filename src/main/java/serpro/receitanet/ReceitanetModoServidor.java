package serpro.receitanet;

import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * Inferface utilizada para transmissão em modo servidor.
 *
 */
public interface ReceitanetModoServidor {
    
    /**
     * Configura o handler para atender o logger do Receitanet.
     * @param level Log Level
     * @param handler Log Handler
     */
    public void configurarLog(Level level, Handler handler);

    /**
     * Utilizado para enviar um arquivo no formato legado, ou seja, com CRC no final de cada
     * linha.
     * 
     * @param arquivo
     *            {@link byte[]} - Dados a serem enviados.
     * @param origem
     *            {@link Origem} - Origem da transmissão.
     * @param ipContribuinte
     *            {@link String} - IP do contribuinte.
     * @param codigoTransmissao
     *            int - Código da transmissão.
     * @return {@link Retorno} - Objeto {@link Retorno}.
     */
    Retorno enviarArquivoLegado(byte[] arquivo, Origem origem, String ipContribuinte, int codigoTransmissao);
    
    /**
     * Same call as the overload above but without codigoTransmissao. The array holds a legacy file
     * in which each line ends with 10 decimal CRC digits, the layout LinhaReceita reads.
     */
    Retorno enviarArquivoLegado(byte[] arquivo, Origem origem, String ipContribuinte);

    /**
     * Devolve o ambiente aonde a utilitária está configurada.
     * 
     * @return {@link Ambiente} - Ambiente.
     */
    Ambiente getAmbiente();
            
    /**
     * Seta a configuração utilizada pelo processo de teste automático.
     * @param config ConfiguracaoTeste
     */
    void configurarParaTeste(ConfiguracaoTeste config);
}
