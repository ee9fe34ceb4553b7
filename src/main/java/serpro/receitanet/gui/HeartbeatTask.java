package serpro.receitanet.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimerTask;

/**
 * Marca o tempo em que o Receitanet est&aacute; funcionando.
 */
final class HeartbeatTask extends TimerTask {

    private MainFrame frame;

    /**
     * Constr&oacute;i a task.
     *
     * @param frame P&aacute;gina usada como refer&ecirc;ncia.
     */
    HeartbeatTask(final MainFrame frame) {
        super();
        this.frame = frame;

    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        try {
            final File tmpFile = new File(MainFrame.tempFilePath);
            // The file is removed only at normal JVM exit. After a crash it stays, and isRunning
            // then goes by the age of its stamp.
            tmpFile.deleteOnExit();
            final FileOutputStream fos = new FileOutputStream(tmpFile);
            try {
                // The stream truncates the file, leaving only the time in milliseconds as decimal
                // text, which isRunning parses.
                fos.write(String.valueOf(System.currentTimeMillis()).getBytes());
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            /*
             * Indica que não é possível verificar se o Receitanet está aberto
             * porém não será impedido sua abertura, indicando que não está
             * aberto.
             */
        }
    }

}
