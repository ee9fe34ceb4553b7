package serpro.receitanet;

/**
 * Fábrica de objetos da classe {@link ReceitanetModoServidor}.
 */
public class FabricaReceitanet {

	/**
	 * Constrói um {@link ReceitanetModoServidor}.
	 * @param ambiente Ambiente de transmissão.
	 * @return O {@link ReceitanetModoServidor} para o ambiente indicado.
	 */
	public static ReceitanetModoServidor criarModoServidor(Ambiente ambiente) {
		if(ambiente == null) {
			throw new NullPointerException("O ambiente de transmissão do Receitanet precisa ser informado.");
		}
		return new ModoServidorPadrao(ambiente);
	}
}
