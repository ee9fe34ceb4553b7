package serpro.receitanet;

import java.io.IOException;

/**
 * Esta exceção ocorre quando não é possível gravar um arquivo.
 */
public final class ErroGravacaoArquivo extends ReceitanetException {

	public ErroGravacaoArquivo(String arquivo, IOException causa) {
		super("msg.erro.gravacao_arquivo", new String[]{arquivo}, causa);
	}
}
