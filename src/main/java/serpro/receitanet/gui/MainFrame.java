package serpro.receitanet.gui;

import static serpro.receitanet.gui.UiUtils.loadImage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Timer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.WindowConstants;

import serpro.receitanet.ReceitanetLogger;

/**
 * P&aacute;gina principal do Receitanet.
 */
public final class MainFrame extends JFrame {

    static final String tempFilePath;

    static {
        // One fixed file in the system temp directory is shared by every instance, so a second
        // process can read the stamp written by the first.
        tempFilePath =
            System.getProperty("java.io.tmpdir") + File.separator + "receitanet.tmp";

    }

    /** Cria a p&aacute;gina. */
    public MainFrame() {
        super("Receitanet");
        setIconImage(loadImage("imagem.icone.receita"));
        setResizable(false);
        // Label da imagem de fundo
        final ImageIcon imagemDeFundo = new ImageIcon(loadImage("imagem.fundo"));
        final JPanel panelImagem = new JPanel(new BorderLayout());
        panelImagem.add(new JLabel(imagemDeFundo), BorderLayout.CENTER);
        panelImagem.setOpaque(true);
        // Conteúdo
        final JLayeredPane contentPanel = new JLayeredPane();
        contentPanel.setSize(new Dimension(700, 460));
        contentPanel.setLayout(new OverlayLayout(contentPanel));
        // OverlayLayout stacks both children over the same area. Layer 0 holds the background
        // image, and layer 1 holds the main panel drawn above it.
        contentPanel.add(panelImagem, Integer.valueOf(0));
        contentPanel.add(new MainPanel(this), Integer.valueOf(1));
        setContentPane(contentPanel);
        pack();
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        // Atualiza periodicamente o arquivo que indica que o Receitanet está aberto.
        final Timer heartbeatTimer = new Timer();
        // The first write runs at once, then one runs every 5000 ms. java.util.Timer uses a
        // non-daemon thread, so closing ends it only because EXIT_ON_CLOSE ends the JVM.
        heartbeatTimer.scheduleAtFixedRate(new HeartbeatTask(this), 0, 5000);
    }

    /**
     * Verifica se o Receitanet est&aacute; em funcionamento, lendo o time stamp gravado
     * no arquivo tempor&aacute;rio.
     * <br>
     * Este arquivo &eacute; atualizado de 5 em 5 segundos enquanto o Receitanet est&aacute; aberto.
     *
     * @return true se o time stamp tiver no m&aacute;ximo 10 segundos, false caso contr&aacute;rio.
     */
    public static boolean isRunning() {
        boolean running;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(tempFilePath));
            final String timeStampVal = reader.readLine();
            long timeStamp = Long.parseLong(timeStampVal);
            // The stamp counts as fresh if at most 10000 ms old, twice the write period. A stamp
            // ahead of the clock gives a negative difference and still counts as running.
            running = System.currentTimeMillis() - timeStamp <= 10000;
        } catch (IOException e) {
            running = false;
        } catch (NumberFormatException e) {
            // An empty file makes readLine return null, and parseLong rejects null with this
            // exception too.
            running = false;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                ReceitanetLogger.SINGLETON.avisar("Detectado um erro", e);
            }
        }
        return running;
    }

}
