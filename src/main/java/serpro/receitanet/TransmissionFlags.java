package serpro.receitanet;

public final class TransmissionFlags {
	private static TransmissionFlags NEITHER = new TransmissionFlags(false, false);
	private static TransmissionFlags SECOND_ONLY = new TransmissionFlags(false, true);
	private static TransmissionFlags FIRST_ONLY = new TransmissionFlags(true, false);
	private boolean first;
	private boolean second;

	private TransmissionFlags(boolean first, boolean second) {
		this.first = first;
		this.second = second;
	}

	static final TransmissionFlags[] VALUES = { NEITHER, SECOND_ONLY, FIRST_ONLY };

	public final boolean isFirst() { return this.first; }
}
