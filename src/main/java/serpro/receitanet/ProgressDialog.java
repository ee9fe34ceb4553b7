package serpro.receitanet;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Janela de diálog que exibe o progresso da transmissão.
 */
public class ProgressDialog extends JDialog implements ProgressDisplay {
	
	private JButton cancelButton;
	boolean cancelled;
	private boolean done;
	private JProgressBar progressBar;
	private JLabel messageLabel = new JLabel("Transmitindo...");
	
	/**
	 * @param parent Parent dialog.
	 * @param titulo Título.
	 */
	public ProgressDialog(java.awt.Dialog parent, String titulo) {
		super(parent, titulo == null ? "Progresso da Transmissao" : titulo, true);
		this.buildLayout();
		this.registerListeners();
	}
	/**
	 * @param parent Parent frame.
	 * @param titulo Título.
	 */
	public ProgressDialog(java.awt.Frame parent, String titulo) {
		super(parent, titulo == null ? "Progresso da Transmissao" : titulo, true);
		this.buildLayout();
		this.registerListeners();
	}

	/**
	 * @see serpro.receitanet.ProgressDisplay#isCancelled()
	 */
	public final boolean isCancelled() {
		return this.cancelled;
	}

	/**
	 * @see serpro.receitanet.ProgressDisplay#display()
	 */
	public final void display() {
		SwingUtilities.invokeLater(new ShowDialogTask(this));
	}

	/**
	 * @see serpro.receitanet.ProgressDisplay#conceal()
	 */
	public final void conceal() {
		SwingUtilities.invokeLater(new HideDialogTask(this));
	}

	/**
	 * @see serpro.receitanet.ProgressDisplay#setProgressModel(BoundedRangeModel)
	 */
	public final void setProgressModel(BoundedRangeModel model) {
		SwingUtilities.invokeLater(new SetModelTask(this, model));
	}

	/**
	 * @see serpro.receitanet.ProgressDisplay#setMessage(String)
	 */
	public final void setMessage(String mensagem) {
		this.messageLabel.setText(mensagem);
	}

	/**
	 * @return Botão de cancelar.
	 */
	protected final JButton getCancelButton() {
		if (this.cancelButton == null) {
			this.cancelButton = new JButton("Cancelar");
		}
		return this.cancelButton;
	}

	/**
	 * @return Barra de progresso.
	 */
	protected final JProgressBar getProgressBar() {
		if (this.progressBar == null) {
			this.progressBar = new JProgressBar();
			this.progressBar.setStringPainted(true);
			Dimension size = this.progressBar.getPreferredSize();
			size.width = 300;
			this.progressBar.setPreferredSize(size);
		}
		return this.progressBar;
	}

	/**
	 * Constrói o layout da janela de diálog.
	 */
	protected void buildLayout() {
		Container canvas = this.getContentPane();
		canvas.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();		
		c.insets.top = 5;
		c.insets.bottom = 5;
		c.insets.left = 5;
		c.insets.right = 5;
		
		// Add the default label
		canvas.add(this.messageLabel, c);

		c.fill = GridBagConstraints.HORIZONTAL;
		// Add the progress bar
		c.gridx = 1;
		c.weightx = 1.0;
		canvas.add(this.getProgressBar(), c);

		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 2;
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0;
		canvas.add(this.getCancelButton(), c);
	}

	/**
	 * Método de registro dos ouvintes da janela.
	 */
	private void registerListeners() {
		this.addWindowListener(new CloseListener(this));
		
		this.getCancelButton().addActionListener(new CancelListener(this));
				
		this.pack();
		this.setLocationRelativeTo(this.getParent());
	}

	final synchronized boolean isDone() {
		return this.done;
	}
	
	synchronized void setDone(boolean value) {
		this.done = value;
	}

	/**
	 * @see serpro.receitanet.ProgressDisplay#setIndeterminateMessage(String)
	 */
	public final void setIndeterminateMessage(String mensagem) {
		this.getProgressBar().setIndeterminate(true);
		this.getProgressBar().setStringPainted(false);
		this.messageLabel.setText(mensagem);
	}

	/**
	 * @see serpro.receitanet.ProgressDisplay#hideCancelButton()
	 */
	public final void hideCancelButton() {
		this.getCancelButton().setEnabled(false);
		this.getCancelButton().setVisible(false);
	}

    /**
     * Não faz nada nesta janela.
     */
    public void setWaitingResponse() {
    }

    /**
     * Não faz nada nesta janela.
     */
    public void setConnected() {
    }

    /**
     * Não faz nada nesta janela.
     */
    public void setReceiptProgress(final int current, final int total) {
    }
}
