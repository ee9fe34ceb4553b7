/*
 * Builds the modal "about" dialog for the Receitanet program. A layered pane stacks an opaque
 * background image under a transparent panel that holds the version label, the comment text and
 * the close button. Escape is bound to a close action. The dialog is re-centred on its owner each
 * time it is shown.
 */
package serpro.receitanet.gui;

import static serpro.receitanet.gui.UiUtils.bindEscapeAction;
import static serpro.receitanet.gui.UiUtils.createLabel;
import static serpro.receitanet.gui.UiUtils.createMnemonicButton;
import static serpro.receitanet.gui.UiUtils.createTextArea;
import static serpro.receitanet.gui.UiUtils.labelColor;
import static serpro.receitanet.gui.UiUtils.loadIcon;
import static serpro.receitanet.gui.UiUtils.loadImage;
import static serpro.receitanet.gui.UiUtils.titleColor;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.OverlayLayout;

import serpro.receitanet.MensagensReceitanet;
import serpro.receitanet.ReceitanetUtils;
import serpro.receitanet.VersaoJavaInfo;

/**
 * Dialog contendo as informa&ccedil;&otilde;es sobre o Programa Receitanet.
 */
public final class AboutDialog extends JDialog {

    /**
     * Cria o dialog.
     *
     * @param owner P&aacute;gina que serve de refer&ecirc;ncia para o dialog.
     */
    public AboutDialog(final JFrame owner) {
        // Passing true makes the dialog modal, so the owner frame takes no input while it is open.
        super(owner, true);
        setResizable(false);
        // Label da imagem de fundo
        final Image img = loadImage("imagem.fundo.sobre");
        final JPanel backgroundImagePanel = new JPanel(new BorderLayout());
        backgroundImagePanel.add(new JLabel(new ImageIcon(img)), BorderLayout.CENTER);
        backgroundImagePanel.setOpaque(true);
        // Painel onde os componentes serão exibidos
        final JPanel componentsPanel = new JPanel(null);
        // This panel is not opaque so that the background image on the lower layer shows through
        // around the components.
        componentsPanel.setOpaque(false);
        // Label da versão do programa
        final String javaVersion = " - Java " + VersaoJavaInfo.getDescricaoJava();
        final JLabel versionLabel = createLabel("gui.texto.versao.receitanet");
        // The localized version text gets "J" and then " - Java <description>" appended, giving a
        // string such as "<version>J - Java <description>".
        versionLabel.setText(versionLabel.getText().concat("J").concat(javaVersion));
        versionLabel.setForeground(labelColor);
        versionLabel.setBounds(175, 30, 275, 15);
        componentsPanel.add(versionLabel);
        // Área do comentário
        final String[] args = { ReceitanetUtils.getDiretorioConfig().getAbsolutePath() };
        final JTextArea commentArea = createTextArea("sobre.texto.comentario", args);
        commentArea.append("\n\n");
        commentArea.append(MensagensReceitanet.getMensagem("sobre.texto.copyright"));
        commentArea.setForeground(titleColor);
        commentArea.setBounds(175, 60, 270, 150);
        componentsPanel.add(commentArea);
        // Botão de fechar o dialog
        componentsPanel.add(createCloseButton());
        // Painel de conteúdo do dialog
        final JLayeredPane contentPanel = new JLayeredPane();
        // OverlayLayout places both panels over the same area, and the Integer layer keys put the
        // image at depth 0 beneath the components at depth 1.
        contentPanel.setLayout(new OverlayLayout(contentPanel));
        contentPanel.add(backgroundImagePanel, Integer.valueOf(0));
        contentPanel.add(componentsPanel, Integer.valueOf(1));
        setTitle(MensagensReceitanet.getMensagem("sobre.texto.titulo"));
        // A second close button is built here only to obtain its action for the Escape binding.
        // That button is never added to the panel.
        bindEscapeAction(this, createCloseButton().getAction());
        setContentPane(contentPanel);
        pack();
    }

    /** {@inheritDoc} */
    @Override
    public final void setVisible(final boolean visible) {
        // The dialog is positioned relative to the owner before delegating, so it is re-centred on
        // every call, including hide calls.
        setLocationRelativeTo(getOwner());
        super.setVisible(visible);
    }

    /**
     * Cria o bot&atilde;o de fechar o dialog.
     *
     * @return {@link JButton} de fechar o dialog.
     */
    private JButton createCloseButton() {
        final Icon closeIcon = loadIcon("imagem.botao.fechar");
        // The action receives this dialog under the label "Fechar" with the small close icon. The
        // button itself displays a different icon and uses a localized mnemonic character.
        final AbstractAction closeAction = new CloseAction(this, "Fechar", closeIcon);
        final JButton closeButton = createMnemonicButton(closeAction,
                loadIcon("imagem.botao.fechar.sobre"), MensagensReceitanet.getCaractere("botao.fechar.mnemonico"));
        closeButton.setBounds(340, 200, 92, 27);
        return closeButton;
    }
}
