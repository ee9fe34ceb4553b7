package serpro.receitanet.envelope;

/**
 * Indica que um envelope não pôde ser gerado ou lido.
 */
public class ExcecaoEnvelope extends Exception
{
	public ExcecaoEnvelope(String msg)
	{
		super(msg);
	}

	public ExcecaoEnvelope(String msg, Throwable causa)
	{
		super(msg, causa);
	}
}
