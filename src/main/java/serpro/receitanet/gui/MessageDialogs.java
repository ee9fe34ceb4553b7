package serpro.receitanet.gui;

import static serpro.receitanet.MensagensReceitanet.getBooleano;

import java.awt.Window;

import javax.swing.JOptionPane;

import serpro.receitanet.ProgressMonitor;

/**
 * Janelas que exibem alertas ao usu&aacute;rio.
 */
public class MessageDialogs {

	/** Owner de todas as mensagens. */
	private Window owner;

	/** Singleton. */
	private static MessageDialogs instance = new MessageDialogs();

	/** Construtor default. */
	MessageDialogs() {}

	/**
	 * Retorna a inst&acirc;ncia &uacute;nica.
	 *
	 * @return {@link MessageDialogs}.
	 */
	public static MessageDialogs getInstance() {
		return instance;
	}

	/**
	 * Substitui a inst&acirc;ncia &uacute;nica por uma que n&atilde;o exibe
	 * mensagens, mantendo o owner atual.
	 */
	public static void useNullDisplay() {
		final Window owner;
		owner = instance.owner;
		instance = new NullMessageDialogs();
		instance.owner = owner;
	}

	/**
	 * Exibe uma mensagem de erro.
	 *
	 * @param message Mensagem que ser&aacute; exibida.
	 */
	public void showError(final String message) {
		if (!getBooleano("teste.nao_exibir_mensagens")) {
            final String safeMessage = UiUtils.wrapText(message);
            JOptionPane.showMessageDialog(owner, safeMessage, "Receitanet", JOptionPane.ERROR_MESSAGE);
        }
	}

	/**
	 * Exibe uma mensagem de erro.
	 *
	 * @param message Mensagem que ser&aacute; exibida.
	 */
	public void showErrorMessage(final String message) {
		if (!getBooleano("teste.nao_exibir_mensagens")) {
            final String safeMessage = UiUtils.wrapText(message);
            JOptionPane.showMessageDialog(owner, safeMessage, "Receitanet", JOptionPane.ERROR_MESSAGE);
        }

	}

	/**
	 * Exibe uma mensagem de alerta.
	 *
	 * @param message Mensagem que ser&aacute; exibida.
	 */
	public void showWarning(final String message) {
		if (!getBooleano("teste.nao_exibir_mensagens")) {
            final String safeMessage = UiUtils.wrapText(message);
            JOptionPane.showMessageDialog(owner, safeMessage, "Receitanet", JOptionPane.WARNING_MESSAGE);
        }
	}

	/**
	 * Exibe uma mensagem de informa&ccedil;&atilde;o.
	 *
	 * @param message Mensagem que ser&aacute; exibida.
	 */
	public void showInfo(final String message) {
		if (!getBooleano("teste.nao_exibir_mensagens")) {
            final String safeMessage = UiUtils.wrapText(message);
            JOptionPane.showMessageDialog(owner, safeMessage, "Receitanet", JOptionPane.INFORMATION_MESSAGE);
        }
	}

	/**
	 * Utilizado para exibir o progresso de uma opera&ccedil;&atilde;o.
	 *
	 * @return "Janela" que exibe o progresso.
	 */
	public ProgressMonitor getDisplay() {
		return ProgressMonitor.create(owner);
	}

	/**
	 * P&aacute;gina que ser&aacute; tratada como owner das mensagens.
	 *
	 * @param frame {@link Window}
	 */
	public void setOwner(final Window frame) {
		owner = frame;
	}
}
