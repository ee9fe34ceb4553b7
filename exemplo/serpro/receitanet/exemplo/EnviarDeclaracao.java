package serpro.receitanet.exemplo;

import java.io.File;

import serpro.receitanet.ControleReceitanet;
import serpro.receitanet.Receitanet;

/**
 * Exemplo de uso da biblioteca: transmite o arquivo de declaração informado na linha de comando,
 * sem assinatura digital, e mostra o código de retorno e a mensagem do Receitanet.
 * <p>
 * Uso: <code>EnviarDeclaracao arquivo.DEC</code>
 */
public final class EnviarDeclaracao {

	private EnviarDeclaracao() {
	}

	public static void main(final String[] args) {
		if (args.length != 1) {
			System.err.println("Uso: EnviarDeclaracao <arquivo>");
			System.exit(1);
		}
		final Receitanet receitanet = new ControleReceitanet();
		final StringBuffer mensagem = new StringBuffer();

		// transmite sem janela de referência (null) e sem assinar; o recibo (.REC) é gravado ao lado do arquivo
		final int retorno = receitanet.enviarDeclaracao(null, new File(args[0]), Receitanet.NAO_ASSINAR, mensagem);

		// 0: recibo sem multa; 2: recibo com multa; 1: erro (a mensagem diz qual)
		System.out.println("Retorno: " + retorno);
		System.out.println("Mensagem: " + mensagem);
		// a biblioteca deixa janelas (Swing) abertas: encerra a JVM
		System.exit(retorno);
	}
}
