/*
 * Final ReceitanetException subtype that only forwards an optional key to its superclass.
 */
package serpro.receitanet;

public final class ErroGenerico extends ReceitanetException {

	public ErroGenerico() {}

	public ErroGenerico(String chave) {
		super(chave);
	}
}
