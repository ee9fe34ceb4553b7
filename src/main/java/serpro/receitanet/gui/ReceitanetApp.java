/*
 * Entry point that applies the platform look and feel before any component is built, then either
 * shows help or starts the interface.
 */
package serpro.receitanet.gui;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import serpro.receitanet.MensagensReceitanet;

public class ReceitanetApp {

    public static void main(final String[] parameters)
            throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, UnsupportedLookAndFeelException {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        // Exactly one argument equal to "-ajuda" opens the help page in a browser and returns
        // without building any window.
        if (parameters.length == 1 && parameters[0].equals("-ajuda")) {
            UiUtils.openBrowser(null, MensagensReceitanet
                    .getMensagem("apresentacao.url.ajuda"));
            return;
        }
        SwingUtilities.invokeLater(new MainLauncher());
    }

}
