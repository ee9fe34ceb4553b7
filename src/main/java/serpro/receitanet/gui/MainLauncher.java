/*
 * Runnable that opens and shows a new main window unless one is already running.
 */
package serpro.receitanet.gui;

final class MainLauncher implements Runnable {
	public final void run() {
		if (!MainFrame.isRunning()) {
			MainFrame frame = new MainFrame();
			frame.setVisible(true);
		}
	}
}
