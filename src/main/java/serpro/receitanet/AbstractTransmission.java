/*
 * Base for transmissions tied to one Connection, which subclasses reach through getOwner, with
 * each subclass defining execute.
 */
package serpro.receitanet;

import java.lang.reflect.Array;

public abstract class AbstractTransmission {

	private Connection owner;
	
	public AbstractTransmission(final Connection owner) {
		this.owner = owner;
	}
	
	public abstract void execute();

	protected final Connection getOwner() {
		return this.owner;
	}

	/**
	 * True only for arrays of length 1 to 64502; length 0 gives false, and a non-array throws
	 * IllegalArgumentException.
	 */
	protected final boolean validateArray(final Object object) {
		if (object.getClass().isArray()) {
			final int length;
			
			if (((length = Array.getLength(object)) <= 0)
					|| (length > 64502))
				return false;
			return true;
		}
		throw new IllegalArgumentException("Tipo de objeto inv\u00e1lido (" + object.getClass() + ").");
	}

}
