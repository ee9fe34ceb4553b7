// Stand-in da biblioteca jsignnet do fabricante: código próprio, escrito a partir dos chamadores.
package jsignnet.aplicacao;

/**
 * Recebe o andamento de uma tarefa da biblioteca (p.ex. {@link Hash#geraDigest}) e informa se foi cancelada.
 */
public interface ControleProgresso {

	/** @param valor quantidade de bytes processados até agora. */
	void valorMudou(long valor);

	boolean foiCancelado();

	void tarefaTerminou();
}
