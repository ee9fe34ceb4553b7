/*
 * Swing action that shows the main panel's about dialog, which the panel creates once and reuses
 * on every click.
 */
package serpro.receitanet.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class AboutAction extends AbstractAction {

    private MainPanel panel;

    AboutAction(MainPanel panel, String name, Icon icon) {
        super(name, icon);
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        panel.aboutDialog.setVisible(true);
    }
}
