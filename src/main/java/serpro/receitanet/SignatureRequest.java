package serpro.receitanet;

/**
 * Armazena uma assinatura para ser usada durante a transmissão.
 */
public final class SignatureRequest extends Request {
    private byte[] signature;
    private long sequence;
    private long timestamp;
    private boolean hasTimestamp = false;

    /**
     * Construtor.
     *
     * @param connection
     *                       a conexão na qual a assinatura será enviada
     * @param assinatura
     *                       o objeto que representando a assinatura digital
     */
    public SignatureRequest(final Connection connection, final AssinaturaDigital assinatura) {
        super(connection);
        if (assinatura == null) {
            throw new NullPointerException();
        }
        this.signature = assinatura.getAssinatura();

        /* Verifica se a assinatura é carregada. */
        if (assinatura.isCarregada()) {
            this.hasTimestamp = true;
            this.timestamp = assinatura.getInicio();
            this.sequence = assinatura.getFim();
        }
    }

    /** @see AbstractTransmission#execute() */
    @Override
    public final void execute() {
        // Código do protocolo: 66
        this.messageBuilder.setCode((byte) 66);

        // Assinatura: 'ASSIN'
        this.messageBuilder.addField("ASSIN", this.signature);

        if (this.hasTimestamp) {
            this.messageBuilder.addLong("", this.timestamp, 8);
            this.messageBuilder.addLong("", this.sequence, 8);
        }

        this.send(this.messageBuilder.build());
    }
}
