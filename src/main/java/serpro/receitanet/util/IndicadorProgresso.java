package serpro.receitanet.util;

/**
 * Recebe o andamento de uma tarefa longa e informa se o usuário a cancelou.
 */
public interface IndicadorProgresso {

	void setProgresso(long atual);

	boolean foiCancelado();
}
