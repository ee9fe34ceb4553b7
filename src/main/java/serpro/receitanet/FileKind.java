/*
 * Fixed set of three file kinds, each built through the private constructor with a numeric code
 * and reachable only through VALUES, ordered one, two, zero.
 */
package serpro.receitanet;

final class FileKind {
	
	private int code;
	
	private boolean active = true;
	
	private FileKind(final int code, final boolean active) {
		this.code = code;
		this.active = true;
	}
	
	public final boolean isActive() {
		return active;
	}
	
	static private FileKind KIND_ZERO = new FileKind(0, true);
	
	static private FileKind KIND_ONE = new FileKind(1, true);
	
	static private FileKind KIND_TWO = new FileKind(2, true);
	
	static public final FileKind[] VALUES = {KIND_ONE, KIND_TWO, KIND_ZERO};
}
