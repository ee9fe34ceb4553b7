/*
 * Runnable that sends the view's current declaration through the owning SendAction's controller
 * and shows the outcome in a dialog.
 */
package serpro.receitanet.gui;

import serpro.receitanet.ErroInternoException;

final class TransmitTask implements Runnable {

    private SendAction owner;

    TransmitTask(final SendAction owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        final boolean temAssinatura = owner.view.isSignatureSelected();
        final StringBuffer mensagem = new StringBuffer();

        int resultado = -1;
        try {
            // sendSingle fills mensagem with the text for the user and returns a code. Codes 0 and
            // 2 show the text as information, 1 shows it as an error, and each of these resets the
            // view; any other code throws ErroInternoException.
            resultado = owner.controller.sendSingle(owner.view.getFrame(),
                owner.view.getDeclaration(), temAssinatura, mensagem);
        } catch (final Error error) {
            owner.view.reportError("ERRO!\nDevido a um erro interno o Receitanet parou a transmiss\u00e3o do arquivo.\n"
                    + "Transmita-o novamente.\n"
                    + "Descri\u00e7\u00e3o do erro: " + error.toString());
            return;
        }

        switch (resultado) {
            case 0 :
            case 2 :
                MessageDialogs.getInstance().showInfo(mensagem.toString());
                owner.view.reset();
                break;

            case 1 :
                MessageDialogs.getInstance().showError(mensagem.toString());
                owner.view.reset();
                break;

            default :
                throw new ErroInternoException("C\u00f3digo inv\u00e1lido de resultado de transmiss\u00e3o.");
        }
    }

}
