package serpro.receitanet;

import javax.swing.BoundedRangeModel;

/**
 * Tarefa de definição do progresso da transmissão da janela de diálog.
 */
final class SetModelTask implements Runnable {
	private BoundedRangeModel model;
	private ProgressDialog dialog;
	
	/**
	 * @param dialog Janela de diálog de progresso.
	 * @param model Modelo de pontos de progresso.
     * @see ProgressDialog
	 */
	SetModelTask(ProgressDialog dialog, BoundedRangeModel model) {
		this.dialog = dialog;
		this.model = model;
	}
	
	/**
	 * @see Runnable#run()
	 */
	public final void run() {
		this.dialog.getProgressBar().setModel(this.model);
	}
}
