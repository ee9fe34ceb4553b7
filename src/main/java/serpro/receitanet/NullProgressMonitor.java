package serpro.receitanet;

/**
 * No-op monitor returned when the progress display is switched off. A single instance is shared,
 * and it never reports cancellation.
 */
public final class NullProgressMonitor extends ProgressMonitor {
	
	private static ProgressMonitor INSTANCE;
	
	static {
		INSTANCE = new NullProgressMonitor();
	}

	@Override
	public final synchronized void start() {
		// do nothing
	}

	public static ProgressMonitor getInstance() {
		return INSTANCE;
	}

	/**
	 * Uses the protected base constructor, so no view exists. Every method that would touch the
	 * view is overridden here.
	 */
	private NullProgressMonitor() {
		super();
	}

	@Override
	public final void close() {
		// do nothing
	}

	@Override
	public final boolean foiCancelado() {
		// Always false, so callers polling for cancellation never stop.
		return false;
	}

	@Override
	public final void run() {
		// do nothing
	}

	@Override
	public final void setMaximo(long max) {
		// do nothing
	}

	@Override
	public final void setMinimo(long min) {
		// do nothing
	}

	@Override
	public final void setModoIndeterminado(String message) {
		// do nothing
	}

	@Override
	public final void hideCancelButton() {
		// do nothing
	}

	@Override
	public final void setProgresso(long current) {
		// do nothing
	}

	@Override
	public final void setMessage(String message) {
		// do nothing
	}

	@Override
	public final void setTitle(String title) {
		// do nothing
	}

	@Override
	public final void valorMudou(long value) {
		// do nothing
	}
	
}
