/*
 * A Swing action that hides the About dialog it was built with; the name and icon go to
 * AbstractAction for its button.
 */
package serpro.receitanet.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Fecha o dialog Sobre.
 */
final class CloseAction extends AbstractAction {

    private AboutDialog dialog;

    CloseAction(AboutDialog dialog, String name, Icon icon) {
        super(name, icon);
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Hides without disposing, so the same dialog can be shown again.
        dialog.setVisible(false);
    }
}
