package serpro.receitanet;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import serpro.receitanet.gui.UiUtils;

/**
 * Implementação de um ProgressDisplay usando uma janela JDialog para mostrar as informações.
 */
public final class WindowProgressDisplay extends ProgressDialog {
  /** Construtor alternativo, que recebe um Frame como componente pai. */
  private WindowProgressDisplay(Frame parent, String titulo) {
    super(parent, titulo);
  }
  /** Construtor alternativo, que recebe um Dialog como componente pai. */
  private WindowProgressDisplay(Dialog parent, String titulo) {
    super(parent, titulo);
  }

  /**
   * Retorna uma instância de ProgressDisplay de acordo com os parâmetros indicados.
   *
   * @param parent Componente de interface gráfica pai.
   * @return Instância criada.
   */
  public static ProgressDisplay create(Window parent) {
    // When the display is off, a display with no window is returned, so the file counter in
    // Transmitter is skipped.
    if (MensagensReceitanet.getBooleano("gui.progresso.exibir")) {
      String titulo = "Receitanet - Transmissão de Arquivo";
      // A null parent goes through the Frame constructor. Any other kind of Window is rejected.
      if (parent == null || Frame.class.isInstance(parent)) {
        return new WindowProgressDisplay((Frame) parent, titulo);
      } else if (Dialog.class.isInstance(parent)) {
        return new WindowProgressDisplay((Dialog) parent, titulo);
      } else {
        throw new ErroInternoException("Janela pai deve ser null, Frame ou Dialog");
      }
    } else {
      return NullProgressDisplay.getInstance();
    }
  }

  /*----- Definição dos textos de status, etc --------------------- */
  private javax.swing.JLabel statusLabel;
  private javax.swing.JProgressBar statusProgressBar;
  private javax.swing.JLabel receiptLabel;

  /**
   * Indica que se aguarda uma resposta do servidor.
   */
  public final void setWaitingResponse() {
    statusLabel.setText("Aguardando uma resposta...");
    statusProgressBar.setIndeterminate(true);
  }
  /**
   * Indica que a conexão com o servidor está estabelecida.
   */
  public final void setConnected() {
    // The status bar is forced to 1 of 1 so it shows full. With a single file fileProgress is
    // empty, so the label carries no counter.
    statusLabel.setText("Conectado à Receita Federal.");
    statusProgressBar.setIndeterminate(false);
    statusProgressBar.setMaximum(1);
    statusProgressBar.setValue(1);
    receiptLabel.setText("Transferindo o arquivo " + fileProgress + " ...");
  }

  /**
   * @see ProgressDialog#buildLayout()
   */
  protected final void buildLayout() {
    // The status fields are assigned only here, so setConnected, setWaitingResponse and
    // setReceiptProgress require this layout to have been built.
    Container canvas = getContentPane();
    canvas.setLayout(new BorderLayout());

    // COLOCA O LOGOTIPO.
    Container cp = getContentPane();
    JPanel logoPanel = new JPanel();
    logoPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    javax.swing.JLabel logo = new javax.swing.JLabel();
    logo.setIcon(UiUtils.loadIcon("imagem.logo.receita"));
    logoPanel.add(logo);
    cp.add(logoPanel, BorderLayout.NORTH);

    // CONSTRÓI A IMAGEM LATERAL
    cp = getContentPane();
    Box icon = Box.createVerticalBox();
    icon.add(Box.createVerticalGlue());
    javax.swing.JLabel iconLabel = new javax.swing.JLabel();
    iconLabel.setIcon(UiUtils.loadIcon("imagem.transmissao"));
    icon.add(iconLabel);
    icon.add(Box.createVerticalGlue());
    icon.setBorder(new EmptyBorder(5, 15, 5, 15));
    cp.add(icon, BorderLayout.WEST);

    // CONSTRÓI O CONTEÚDO CENTRAL
    cp = getContentPane();
    Box status = Box.createVerticalBox();
    status.add (Box.createVerticalGlue());
    
    statusLabel = new javax.swing.JLabel("Conectando...");
    status.add(statusLabel);
    status.add(Box.createVerticalStrut(5));
    
    statusProgressBar = new javax.swing.JProgressBar();
    // Stays indeterminate until the connection is reported.
    statusProgressBar.setIndeterminate(true);
    status.add(statusProgressBar);
    status.add(Box.createVerticalStrut(5));
    
    receiptLabel = new javax.swing.JLabel("Progresso da transmissão");
    status.add(receiptLabel);
    status.add(Box.createVerticalStrut(5));
    
    // The base class's bar, separate from the status bar, carries byte and receipt progress.
    status.add(getProgressBar());
    status.add(Box.createVerticalGlue());
    status.setBorder(new EmptyBorder(10, 10, 10, 10));
    cp.add(status, BorderLayout.CENTER);

    // COLOCA O BOTÃO DE CANCELAR.
    cp = getContentPane();
    JPanel buttonPanel = new JPanel();
    buttonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
    buttonPanel.add(getCancelButton());
    cp.add(buttonPanel, BorderLayout.SOUTH);
  }

  /**
   * Empty unless setFileProgress is called, which Transmitter does only for more than one file.
   */
  private String fileProgress = "";
  public final void setFileProgress(int current, int total) {
    // Example: the second of three files gives "2/3".
    fileProgress = current + "/" + total;
  }
  public final void setReceiptProgress(final int current, final int total) {
    receiptLabel.setText("Recebendo o recibo " + current + '/' + total + " ...");
  }

}
