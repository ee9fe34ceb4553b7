package serpro.receitanet;

/**
 * Uma transmissão feita para o servidor.
 * <p>
 * Classe encapsuladora para uma ação realizada no servidor através de uma mensagem em um <code>Connection</code>.
 */
public abstract class Request extends AbstractTransmission {
    protected MessageBuffer messageBuilder;

    /**
     * Construtor.
     * <p>
     * Cria uma instância da classe usando a conexão especificada para montar o conteúdo da mensagem e enviá-la para o
     * servidor.
     *
     * @param connection
     *                       a conexão a ser usada
     */
    protected Request(final Connection connection) {
        super(connection);
        this.messageBuilder = new MessageWriter();
    }

    /**
     * Escreve a mensagem para o <code>Connection</code>.
     *
     * @param message
     *                    a mensagem a ser enviada
     */
    protected final void send(final byte[] message) {
        this.getOwner().writePacket(true, (byte) 1, message);
    }
}
