/*
 * Exit action that posts a window-closing event to the panel's frame, so exiting takes the same
 * path as the window's own close button.
 */
package serpro.receitanet.gui;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class ExitAction extends AbstractAction {

	private MainPanel panel;

	public ExitAction(MainPanel panel, Icon icon) {
		super("Sair", icon);
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		panel.getFrame().dispatchEvent(
				new WindowEvent(panel.getFrame(), WindowEvent.WINDOW_CLOSING));
	}
}
