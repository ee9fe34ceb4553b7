/*
 * Mouse listener that lightens a link button's text on hover and restores the title colour when
 * the pointer leaves.
 */
package serpro.receitanet.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

final class ButtonHoverListener extends MouseAdapter {
	private final JButton button;
	private MainPanel mainPanel;

	ButtonHoverListener(MainPanel mainPanel, JButton button) {
		this.mainPanel = mainPanel;
		this.button = button;
	}

	@Override
	public final void mouseEntered(MouseEvent er) {
		button.setForeground(UiUtils.lightColor);

		super.mouseEntered(er);
	}

	@Override
	public final void mouseExited(MouseEvent er) {
		// Uses the same colour that styleButton sets first, so hovering leaves no lasting change.
		button.setForeground(UiUtils.titleColor);
	}
}
