/*
 * Runnable that blocks until the given thread ends; an interruption while waiting just ends the
 * wait.
 */
package serpro.receitanet.gui;

final class ThreadJoinTask implements Runnable {

    private Thread thread;
    private SendAction owner;

    ThreadJoinTask(final SendAction owner, final Thread thread) {
        this.owner = owner;
        this.thread = thread;
    }

    @Override
    public final void run() {
        try {
            thread.join();
        } catch (InterruptedException e) {
            /* empty */
        }
    }
}
