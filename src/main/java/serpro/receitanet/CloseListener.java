package serpro.receitanet;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Classe que ouve se a janela de diálog foi cancelada ou fechada.
 */
final class CloseListener extends WindowAdapter {
	/**
	 * Janela de diálog de progresso de transmissão.
	 */
	private ProgressDialog dialog;
	
	/**
	 * @param dialog Janela de diálog de progresso.
     * @see ProgressDialog
	 */
	CloseListener(ProgressDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Evento de fechamento da janela de diálog.
	 * 
	 * @param e Evento de janela.
	 * @see WindowAdapter#windowClosing(WindowEvent)
	 * @see WindowEvent
	 */
	public final void windowClosing(WindowEvent e) {
		this.dialog.cancelled = true;
	}
}
