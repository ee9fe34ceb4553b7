/*
 * A thread that shows a progress view and polls it for cancellation while the work reports
 * progress through the ControleProgresso and IndicadorProgresso methods. The factories return the
 * shared NullProgressMonitor when the gui.progresso.exibir setting is false, otherwise a monitor
 * with a ProgressDialog. The caller starts the thread to display the view and calls close when
 * done, which ends the polling loop; progress values become percentages on a range model shared
 * with the view.
 */
package serpro.receitanet;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;

import jsignnet.aplicacao.ControleProgresso;

import serpro.receitanet.util.IndicadorProgresso;

public class ProgressMonitor extends Thread implements ControleProgresso, IndicadorProgresso {

	private volatile boolean cancelled;
	private ProgressDisplay view;
	private BoundedRangeModel progressModel = new DefaultBoundedRangeModel();
	private long maximum;
	private static boolean showProgress = true;
	private volatile boolean running = true;

	static {
		// Read once when the class loads, so every monitor created afterwards follows the same
		// setting.
		showProgress = MensagensReceitanet.getBooleano("gui.progresso.exibir");
	}

	public static ProgressMonitor create(Window parent) {
		return createMonitor(parent, null, 0);
	}

	public static ProgressMonitor createWithView(Window parent, ProgressDisplay progressDisplay) {
		if(progressDisplay == null)
			throw new NullPointerException();

		ProgressMonitor monitor = createMonitor(parent, null, 0);
		// createMonitor has already built a ProgressDialog, which is disposed before the supplied
		// display replaces it.
		if (monitor.view instanceof ProgressDialog)
			((ProgressDialog) monitor.view).dispose();
		monitor.setView(progressDisplay);
		return monitor;
	}

	public static ProgressMonitor createWithTitle(Window parent, String title) {
		return createMonitor(parent, title, 0);
	}

	public static ProgressMonitor createMonitor(Window parent, String title, long total) {
		if (! showProgress) {
			return NullProgressMonitor.getInstance();
		}

		return new ProgressMonitor(parent, title, total);
	}

	public void setModoIndeterminado(String message) {
		view.setIndeterminateMessage(message);
	}

	public void hideCancelButton() {
		view.hideCancelButton();
	}

	public void close() {
		view.conceal();
		running = false;
	}

	public boolean foiCancelado() {
		return cancelled;
	}

	/**
	 * The view is shown only if close was not called before the thread started; then it is polled
	 * every 100 ms until close clears running or the user cancels, and close runs again in finally
	 * so the view is hidden on every exit.
	 */
	@Override
	public void run() {
		try{
			if (running)
				view.display();

			while (running && ! cancelled) {
				cancelled = view.isCancelled();

				if (cancelled) {
					close();
					return;
				}

				try {
					sleep(100);
				} catch (InterruptedException e) {
					this.interrupt();
				}
			}
		}
		finally {
			close();
		}
	}

	public void setMaximo(long max) {
		this.maximum = max;
	}

	public void setMinimo(long min) {
		// nao e usado nesta implementacao, sempre iniciando em 0
		assert min == 0;
	}

	/**
	 * Progress is scaled to 0..100 on the model: current 250 with maximum 1000 gives 25; with no
	 * maximum set the call is ignored, which avoids dividing by zero.
	 */
	public void setProgresso(long current) {
		if(maximum == 0)
			return;

		progressModel.setValue((int)(current * 100 / maximum));
	}

	public void setMessage(String message) {
		view.setMessage(message);
	}

	public void setTitle(String title) {
		view.setTitle("Receitanet - " + title);
	}

	public void valorMudou(long value) {
		setProgresso(value);
	}

	protected ProgressMonitor() {
	}

	/**
	 * A null parent is passed on as a null Frame; a window that is neither Frame nor Dialog is
	 * refused.
	 */
	private ProgressMonitor(Window parent, String title, long total) {
		super("MonitorProgresso");
		this.maximum = total;

		ProgressDisplay view;
		if (parent != null && Frame.class.isInstance(parent))
			view = new ProgressDialog((Frame) parent, title);
		else if (parent != null && Dialog.class.isInstance(parent))
			view = new ProgressDialog((Dialog) parent, title);
		else if (parent != null)
			throw new ErroInternoException("Janela pai deve ser null, Frame ou Dialog");
		else
			view = new ProgressDialog((Frame) parent, title);

		setView(view);
	}

	private void setView(ProgressDisplay progressDisplay) {
		this.view = progressDisplay;
		this.view.setProgressModel(progressModel);
	}

	public void tarefaTerminou() {
		
	}

	public void setCancelavel(boolean cancelavel) {
		if (!cancelavel) {
			hideCancelButton();
		}
	}
}
