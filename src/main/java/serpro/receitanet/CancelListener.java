package serpro.receitanet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Classe que ouve se a janela de diálog foi cancelada.
 */
final class CancelListener implements ActionListener {
	/**
	 * Janela de diálog de progresso de transmissão.
	 */
	private ProgressDialog dialog;
	
	/**
	 * @param dialog Janela de diálog de progresso.
     * @see ProgressDialog
	 */
	CancelListener(ProgressDialog dialog) {
        super();
		this.dialog = dialog;
	}
	
	/**
	 * Define a janela de diálog como cancelada, se o botão cancelar for acionado.
	 * 
	 * @param e Evento de ação.
	 * @see ActionListener
	 * @see ActionEvent
	 */
	public final void actionPerformed(ActionEvent e) {
		this.dialog.cancelled = true;
	}
}
