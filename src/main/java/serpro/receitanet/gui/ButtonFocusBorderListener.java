package serpro.receitanet.gui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;

/**
 * Focus listener que pinta ou remove a borda dos bot&otilde;es de acordo com o evento de foco.
 */
final class ButtonFocusBorderListener implements FocusListener {

    private JButton button;

    /**
     * Constroi para o bot&atilde;o.
     *
     * @param button Botao
     */
    ButtonFocusBorderListener(final JButton button) {
        this.button = button;
    }

    /** {@inheritDoc} */
    @Override
    public void focusLost(FocusEvent event) {
        button.setBorderPainted(false);
    }

    /** {@inheritDoc} */
    @Override
    public void focusGained(FocusEvent evt) {
        button.setBorderPainted(true);
    }
}
