/*
 * Swing action labelled "Ajuda" that opens help in a browser for the component that fired it. With
 * the remote flag set it resolves the key through ReceitanetUtils.localizarArquivo; otherwise it
 * looks the key up in the message bundle. An IOException on either path shows an error dialog over
 * the source's window.
 */
package serpro.receitanet.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import serpro.receitanet.MensagensReceitanet;
import serpro.receitanet.ReceitanetUtils;

/**
 * Abre a página do programa utilitário da ReceitaNet na web ou lança a ajuda de
 * um determinado assunto.
 */
public final class HelpAction extends AbstractAction {

    private final String helpKey;
    /**
     * Set once by the constructor; it chooses which resolver actionPerformed uses.
     */
    private boolean remote;

    public HelpAction(final String key, final Icon icon,
            final boolean remoteHelp) {
        super("Ajuda", icon);
        helpKey = key;
        remote = remoteHelp;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        // Events whose source is not an AWT component are ignored, because the source anchors both
        // the browser call and the error dialog.
        if (!Component.class.isInstance(e.getSource())) {
            return;
        }
        final Component source = (Component) e.getSource();
        try {
            if (remote) {
                UiUtils.openBrowser(source, ReceitanetUtils.localizarArquivo(helpKey));
            } else {
                UiUtils.openBrowser(source, MensagensReceitanet
                        .getMensagem(helpKey));
            }
        } catch (final IOException ioe) {
            final String message = UiUtils.wrapText(MensagensReceitanet
                    .getMensagem("ajuda.nao.encontrada"));
            JOptionPane.showMessageDialog(SwingUtilities
                    .getWindowAncestor(source), message,
                                          "Receitanet",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
    }

}
