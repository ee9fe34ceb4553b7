package serpro.receitanet;

/**
 * Tarefa de esconder diálog.
 */
final class HideDialogTask implements Runnable {
	private ProgressDialog dialog;
	
	/**
	 * @param dialog Janela de diálog.
     * @see ProgressDialog
	 */
	HideDialogTask(ProgressDialog dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * @see Runnable#run()
	 */
	public final void run() {
		this.dialog.setVisible(false);
		this.dialog.setDone(true);
		this.dialog.dispose();
	}
}
