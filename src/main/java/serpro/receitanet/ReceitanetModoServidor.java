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
     * @param pdfData
     *            {@link byte[]} - Dados a serem enviados.
     * @param origem
     *            {@link Origem} - Origem da transmissão.
     * @param cpf
     *            {@link String} - CPF.
     * @param tipoErro
     *            int - Tipo de erro.
     * @return {@link Retorno} - Objeto {@link Retorno}.
     */
    Retorno enviarArquivoLegado(byte[] pdfData, Origem origem, String cpf, int tipoErro);
    
    Retorno enviarArquivoLegado(byte[] pdfData, Origem origem, String cpf);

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
