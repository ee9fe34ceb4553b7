/*
 * Final ReceitanetException subtype forwarding an optional key and cause to the matching
 * superclass constructor.
 */
package serpro.receitanet;

public final class ErroPadrao extends ReceitanetException {
	
	public ErroPadrao() {}
	
	public ErroPadrao(String chave) {
		super(chave);
	}
	
	public ErroPadrao(String chave, Throwable causa) {
		super(chave, causa);
	}
}
