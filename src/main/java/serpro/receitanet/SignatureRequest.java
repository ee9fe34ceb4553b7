package serpro.receitanet;

/**
 * Armazena uma assinatura para ser usada durante a transmissão.
 */
public final class SignatureRequest extends Request {
    private byte[] signature;
    private long end;
    private long start;
    private boolean hasPosition = false;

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
            this.hasPosition = true;
            this.start = assinatura.getInicio();
            this.end = assinatura.getFim();
        }
    }

    /** @see AbstractTransmission#execute() */
    @Override
    public final void execute() {
        // Código do protocolo: 66
        this.messageBuilder.setCode((byte) 66);

        // Assinatura: 'ASSIN'
        this.messageBuilder.addField("ASSIN", this.signature);

        if (this.hasPosition) {
            this.messageBuilder.addLong("", this.start, 8);
            this.messageBuilder.addLong("", this.end, 8);
        }

        this.send(this.messageBuilder.build());
    }
}
