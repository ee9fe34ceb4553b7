package serpro.receitanet.gui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JCheckBox;

/**
 * Focus listener que pinta ou remove a borda dos checkboxes de acordo com o evento de foco.
 */
final class CheckBoxFocusBorderListener implements FocusListener {

    private JCheckBox checkBox;

    /**
     * Constroi listener para o checkbox.
     *
     * @param checkBox Checkbox
     */
    CheckBoxFocusBorderListener(final JCheckBox checkBox) {
        this.checkBox = checkBox;
    }

    /** {@inheritDoc} */
    @Override
    public void focusLost(FocusEvent event) {
        // The black line border set in createCheckBox shows only while the box has focus. A
        // JCheckBox does not paint its border by default.
        checkBox.setBorderPainted(false);
    }

    /** {@inheritDoc} */
    @Override
    public void focusGained(FocusEvent evt) {
        checkBox.setBorderPainted(true);
    }
}
