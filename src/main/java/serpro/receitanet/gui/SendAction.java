/*
 * Button action that transmits a declaration. Each trigger starts one thread that runs the
 * transmission task and a second thread that waits for it to finish, so the Swing event thread
 * returns at once.
 */
package serpro.receitanet.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import serpro.receitanet.ControleReceitanet;

/**
 * Ação de envio da declaração.
 */
public final class SendAction extends AbstractAction {

    MainPanel view;
    ControleReceitanet controller;

    public SendAction(final MainPanel view) {
        super("Enviar", UiUtils.loadIcon("imagem.botao.enviar"));
        this.view = view;
        this.controller = new ControleReceitanet();
    }

    @Override
    public final void actionPerformed(final ActionEvent event) {
        final Thread sendThread = new Thread(new TransmitTask(this));
        sendThread.start();
        final Thread joinThread = new Thread(new ThreadJoinTask(this,
                sendThread));
        joinThread.start();
    }

}
