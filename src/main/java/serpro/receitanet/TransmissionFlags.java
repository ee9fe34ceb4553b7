/*
 * Immutable pair of fined and second flags, offered only as three shared instances, none with both
 * set; only the fined flag has a getter.
 */
package serpro.receitanet;

public final class TransmissionFlags {
	private static TransmissionFlags NEITHER = new TransmissionFlags(false, false);
	private static TransmissionFlags SECOND_ONLY = new TransmissionFlags(false, true);
	private static TransmissionFlags FINED_ONLY = new TransmissionFlags(true, false);
	private boolean fined;
	private boolean second;

	private TransmissionFlags(boolean fined, boolean second) {
		this.fined = fined;
		this.second = second;
	}

	/**
	 * Order is NEITHER, SECOND_ONLY, FINED_ONLY.
	 */
	static final TransmissionFlags[] VALUES = { NEITHER, SECOND_ONLY, FINED_ONLY };

	public final boolean isFined() { return this.fined; }
}
