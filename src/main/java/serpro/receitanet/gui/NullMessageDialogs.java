/*
 * Silent subclass of MessageDialogs that useNullDisplay installs as the singleton: all four show
 * methods do nothing, and getDisplay returns a shared NullProgressMonitor.
 */
package serpro.receitanet.gui;

import java.awt.Window;

import serpro.receitanet.NullProgressMonitor;
import serpro.receitanet.ProgressMonitor;

/**
 * Implementa&ccedil;&atilde;o nula de {@link MessageDialogs}.
 */
final class NullMessageDialogs extends MessageDialogs {

    /** Construtor default. */
    NullMessageDialogs() {}


    /** {@inheritDoc} */
    @Override
    public final void showWarning(final String message) {
        // Void intencional
    }

    /** {@inheritDoc} */
    @Override
    public final void showErrorMessage(final String message) {
        // Void intencional
    }

    /** {@inheritDoc} */
    @Override
    public final void showError(final String message) {
        // Void intencional
    }

    /** {@inheritDoc} */
    @Override
    public final ProgressMonitor getDisplay() {
        // Returns NullProgressMonitor's shared instance rather than a ProgressMonitor created for
        // the owner.
        return NullProgressMonitor.getInstance();
    }

    /** {@inheritDoc} */
    @Override
    public final void showInfo(final String message) {
        // Void intencional
    }

    /** {@inheritDoc} */
    @Override
    public final void setOwner(final Window owner) {
        // Still stores the owner, which useNullDisplay copies over, so later owner changes are
        // kept.
        super.setOwner(owner);
    }

    /** {@inheritDoc} */
    @Override
    public final String toString() {
        // Fixed text that identifies the silent instance when it is printed.
        return "Exibição Nula";
    }
}
