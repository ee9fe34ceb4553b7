package serpro.receitanet;

/**
 * Tarefa de exibição do diálog.
 */
final class ShowDialogTask implements Runnable {
	private ProgressDialog dialog;

	/**
	 * @param dialog Janela de diálog.
	 * @see ProgressDialog
	 */
	ShowDialogTask(ProgressDialog dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * @see Runnable#run()
	 */
    public final void run() {
		if (!this.dialog.isDone()) {
			this.dialog.setVisible(true);
			this.dialog.setDone(false);
		}
	}
}
