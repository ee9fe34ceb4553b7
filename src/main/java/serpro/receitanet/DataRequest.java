package serpro.receitanet;

/**
 * Pacote de dados recebido em uma conexão.
 */
public final class DataRequest extends ReceivedMessage {

    /**
     * Construtor.
     *
     * @param connection
     *                       conexão a ser usada
     * @param data
     *                       dados recebidos e salvos no pacote
     */
    public DataRequest(final Connection connection, final byte[] data) {
        super(connection, data);
    }
}
