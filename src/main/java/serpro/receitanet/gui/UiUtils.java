package serpro.receitanet.gui;

import static serpro.receitanet.MensagensReceitanet.formatarMensagem;
import static serpro.receitanet.MensagensReceitanet.getMensagem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.BreakIterator;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import jsignnet.gui.DialogoCertificados;
import serpro.receitanet.MensagensReceitanet;

/**
 * Classe que cont&eacute;m m&eacute;todos &uacute;teis para o Receitanet.
 */
public class UiUtils {

    /** Fonte default para utilizar na aplica&ccedil;&atilde;o. */
    public static final Font defaultFont = new Font("Arial", Font.PLAIN, 11);
    /** Vers&atilde;o &quot;bold&quot; da {@link #defaultFont}. */
    private static Font boldFont = defaultFont.deriveFont(Font.BOLD);
    /** Menor fonte utilizada para a aplica&ccedil;&atilde;o. */
    public static final Font smallFont = defaultFont.deriveFont(10.0f);
    /** Cor para os t&iacute;tulos. */
    public static final Color titleColor = new Color(73, 89, 112);
    /** Cor para os labels. */
    public static final Color labelColor = new Color(47, 115, 154);
    /** Cor escura. */
    public static final Color darkColor = new Color(22, 66, 92);
    /** Cor clara. */
    public static final Color lightColor = new Color(126, 185, 254);
    /**
     * Cor dos labels que exibem os dados do contribuinte na tela de identifica&ccedil;&atilde;o.
     */
    private static Color greyColor = new Color(0x71, 0x71, 0x71);
    /** Camada logo acima do conte&uacute;do do frame. */
    private static final Integer defaultDialogLayer =
        new Integer(JLayeredPane.FRAME_CONTENT_LAYER.intValue() + 1);
    /** Borda default para os panels. */
    private static final Border defaultPanelBorder =
        BorderFactory.createEmptyBorder(0, 5, 5, 5);
    /** Cor do texto laranja. */
    public static final Color orangeColor = new Color(218, 143, 56);
    /** <code>Border</code> default. */
    private static final Border defaultBorder = BorderFactory.createEtchedBorder(EtchedBorder.RAISED);

    /** Construtor default. */
    private UiUtils() {
        // Holds only static helpers. The throw also stops instantiation through reflection.
        throw new UnsupportedOperationException("Nao instanciar.");
    }

    /**
     * Opens url through Desktop. If that API or the BROWSE action is missing, or browse fails or
     * the URI is malformed, the URL is shown in a read-only field for copying. A null parent
     * leaves the dialog without an owner window.
     */
    public static void openBrowser(final Component parent, final String url) {
        boolean useBrowser = true;

        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(new URI(url));
                // Reached only when browse returned without an exception.
                useBrowser = false;
            } catch (IOException e) {
            } catch (URISyntaxException e) {}
        }

        if (useBrowser) {
            // Dialog exibido quando não é possível abrir o navegador padrão
            // pela Desktop; exibe a URL para que o usuário possa copiá-la.
            Window window = null;
            if (parent != null) {
                window = SwingUtilities.getWindowAncestor(parent);
            }

            final JTextField text = new JTextField(url);
            text.setEditable(false);
            text.setOpaque(true);
            final String message = getMensagem("ajuda.erro.navegador");
            JOptionPane.showMessageDialog(window, new Object[] { message, text },
                    "Receitanet", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * M&eacute;todo utilitário, para carregar um ícone por chave.
     *
     * @param key Chave para constar em {@link MensagensReceitanet}
     *
     * @return Ícone carregado.
     */
    public static Icon loadIcon(final String key) {
        final Image loaded = loadImage(key);
        // A missing resource gives a null image and so a null icon, not an exception.
        return loaded == null ? null : new ImageIcon(loaded);
    }

    /**
     * M&eacute;todo utilitário, para carregar uma imagem por chave.
     *
     * @param key Chave para constar em {@link MensagensReceitanet}
     *
     * @return Imagem carregada.
     */
    public static Image loadImage(final String key) {
        // The key is turned into a resource path through the messages, then resolved relative to
        // this class's package unless it starts with '/'. The image may still be loading when
        // createImage returns.
        final URL url = UiUtils.class.getResource(getMensagem(key));
        return url == null ? null : Toolkit.getDefaultToolkit().createImage(url);
    }

    /**
     * Centraliza dialog na tela.
     *
     * @param dialog {@link DialogoCertificados}.
     */
    public static void centerOnScreen(final DialogoCertificados dialog) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Example: a 1024x768 screen and a 400x300 dialog give (312, 234). A dialog larger than
        // the screen gets negative coordinates.
        dialog.setLocation((screenSize.width - dialog.getWidth()) / 2,
                (screenSize.height - dialog.getHeight()) / 2);
    }

    /**
     * Adiciona a tecla ESC a uma a&ccedil;&atilde;o.
     *
     * @param dialog {@link AboutDialog} onde a a&ccedil;&atilde;o estar&aacute; associada.
     * @param escapeAction A&ccedil;&atilde;o executada com a tecla ESC.
     */
    public static void bindEscapeAction(final AboutDialog dialog,
            final Action escapeAction) {
        // Fires on key press, not release. WHEN_IN_FOCUSED_WINDOW makes it work whichever
        // component in the dialog has focus. The name "ESCAPE" links the input map entry to the
        // action.
        final KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(escapeKey, "ESCAPE");
        dialog.getRootPane().getActionMap().put("ESCAPE", escapeAction);
    }

    /**
     * Cria uma borda com t&iacute;tulo.
     *
     * @param title Chave para o t&iacute;tulo da borda.
     *
     * @return {@link Border}
     */
    public static Border createTitledBorder(final String title) {
        // Inner padding: 10 pixels on the left indent the contents from the titled frame.
        final Border emptyBorder = BorderFactory.createEmptyBorder(1, 10, 1, 1);
        final TitledBorder bordaTitulo = BorderFactory.createTitledBorder(getMensagem(title));
        bordaTitulo.setTitleFont(defaultFont);
        bordaTitulo.setTitleColor(titleColor);
        return BorderFactory.createCompoundBorder(bordaTitulo, emptyBorder);
    }

    /**
     * Quebra as linhas com mais de 100 caracteres, quebrando as palavras corretamente.
     *
     * @param original Mensagem que deve ser formatada.
     *
     * @return C&oacute;pia de {@code original} com quebras de linhas adicionadas.
     */
    public static String wrapText(final String original) {
        // Lines are split on '\n'. StringTokenizer skips empty tokens, so blank lines disappear
        // and an empty input gives "". Every output line, the last included, ends with '\n'.
        final StringBuffer formatted = new StringBuffer();
        final StringTokenizer orgTokenizer = new StringTokenizer(original, "\n");
        while (orgTokenizer.hasMoreTokens()) {
            final int lineMax = 100;
            String nextLine = orgTokenizer.nextToken();
            // Seleciona as linhas que ultrapassam o tamanho máximo.
            lineLoop:
            while (nextLine.length() > lineMax) {
                // A new iterator each pass, since nextLine shrinks after every cut.
                BreakIterator lineBreaker = BreakIterator.getLineInstance();
                lineBreaker.setText(nextLine);
                lineBreaker.first();
                int newLineIndex = lineBreaker.next();

                // Garante que a linha será quebrada entre palavras,
                // sem que o espaço seja removido devido à quebra.
                while (newLineIndex != BreakIterator.DONE) {

                    if (newLineIndex >= nextLine.length()) {
                        // No break opportunity before the end keeps the remainder whole; for
                        // example, a 150-character word stays on one line.
                        break lineLoop;
                    }

                    // Cuts happen at the first allowed break past column 100, so a cut piece holds
                    // more than 100 characters. Earlier break points are skipped.
                    if (newLineIndex > lineMax) {
                        // Indica se a quebra fica entre dois dígitos ligados por hífen ou barra.
                        boolean number = false;
                        char c = nextLine.charAt(newLineIndex - 1);

                        // A break right after a hyphen between digits, as in "10-20", is skipped
                        // so the number stays together. The next break point is tried instead.
                        if (c == '-') {
                            final int charIndex = newLineIndex - 2;
                            final int nextCharIndex = newLineIndex;
                            number = verifyNumber(nextLine, charIndex, nextCharIndex);
                        } else if (newLineIndex < nextLine.length()) {
                            c = nextLine.charAt(newLineIndex);
                            // The same applies to a slash at the break point, as in "1/2": the
                            // characters on each side of it must both be digits.
                            if (c == '/') {
                                // Todo caso de uma / no meio de uma palavra, tb verifica se é número.
                                // Neste caso eu pego um caracter antes e 1 depois
                                final int charIndex = newLineIndex - 1;
                                final int nextCharIndex = newLineIndex + 1;
                                number = verifyNumber(nextLine, charIndex, nextCharIndex);
                            }
                        }

                        if (!number) {
                            formatted.append(nextLine.substring(0, newLineIndex));
                            formatted.append('\n');
                            nextLine =
                                nextLine.substring(newLineIndex, nextLine.length());
                            // Leaves the inner loop so the shortened remainder is scanned again
                            // from its start.
                            break;
                        }

                    }
                    newLineIndex = lineBreaker.next();
                }

            }
            // The remainder here is at most 100 characters, or it had no usable break.
            formatted.append(nextLine);
            formatted.append('\n');
        }
        return formatted.toString();
    }

    /**
     * @param nextLine String.
     * @param charIndex Int.
     * @param nextCharIndex Int.
     *
     * @return True Se ambos os caracteres existirem e sejam números, false
     *         ou se faltar algum caracter ou for encontrado algum que não seja um número.
     */
    private static boolean verifyNumber(final String nextLine, final int charIndex,
            final int nextCharIndex) {
        boolean number;
        // Indices outside the string give false instead of an exception.
        if ((charIndex < 0) || (nextCharIndex >= nextLine.length())) {
            number = false;
        } else {
            boolean firstDigit = false;
            char c = nextLine.charAt(charIndex);
            if (Character.isDigit(c)) {
                firstDigit = true;
            }
            c = nextLine.charAt(nextCharIndex);
            if (Character.isDigit(c) && firstDigit) {
                number = true;
            } else {
                number = false;
            }
        }
        return number;
    }

    /**
     * Cria um {@link JLabel} com a fonte usada pela aplica&ccedil;&atilde;o.
     * Este <code>Label</code> aparece como &quot;transparente&quot;
     * na aplica&ccedil;&atilde;o.
     *
     * @param resourceId Conte&uacute;do a ser exibido no <code>Label</code>.
     *
     * @return {@link JLabel}
     */
    public static JLabel createLabel(final String resourceId) {
        final JLabel label = new JLabel(getMensagem(resourceId));
        label.setFont(defaultFont);
        label.setOpaque(false);

        return label;
    }

    /**
     * {@link JTextArea} de Tamanho e formato default do receitanet.
     *
     * @param key Chave para o conte&uacute;do da <code>TextArea</code>.
     * @param values Valores que ser&atilde;o inseridos na mensagem.
     *
     * @return {@link JTextArea} com conte&uacute;do formatador de acordo com
     *         a chave.
     */
    public static JTextArea createTextArea(final String key,
            final String[] values) {
        // Text comes from formatarMensagem with the values filled in. Word wrapping keeps long
        // messages within the area's width.
        final JTextArea textArea =
            new JTextArea(formatarMensagem(key, values));
        textArea.setFont(defaultFont);
        textArea.setOpaque(false);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        return textArea;
    }

    /**
     * Botão default para a aplicação.
     *
     * @param action {@link AbstractAction} que ser&aacute; associada ao
     *            {@link JButton}.
     * @param id Nome da refer&ecirc;ncia ao texto do bot&atilde;o.
     *
     * @param icon &Iacute;cone para o bot&atilde;o.
     *
     * @return {@link JButton} sem bordas gen&eacute;rico para utilizar na
     *         aplica&ccedil;&atilde;o.
     */
    public static JButton createButton(final Action action,
            final String id, final Icon icon) {
        // The action supplies the default text and icon. The icon parameter is used only for the
        // rollover and selected faces.
        JButton button = new JButton(action);
        if (id != null) {
            button.setText(getMensagem(id));
        } else {
            // A null id clears the text taken from the action, leaving an icon-only button.
            button.setText(null);
        }
        final Insets buttonInsets = new Insets(0, 0, 0, 0);
        button.setMargin(buttonInsets);
        // Flat look: no margin, border, fill or focus ring, and the button cannot take focus.
        button.setBorder(null);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setFocusable(false);

        button.setRolloverIcon(icon);
        button.setSelectedIcon(icon);
        button.setHorizontalAlignment(SwingConstants.LEFT);

        return button;
    }

    /**
     * Cria um bot&atilde;o do tipo multi-face.
     *
     * @param action {@link AbstractAction} da task.
     * @param icon &Iacute;cone para o bot&atilde;o.
     * @param mnemonic Mnem&ocirc;nico para a a&ccedil;&atilde;o do bot&atilde;o.
     *
     * @return {@link JButton}
     */
    public static JButton createMnemonicButton(final AbstractAction action,
            final Icon icon, final char mnemonic) {
        // Propriedades comuns
        final JButton button = createButton(action, null, icon);
        // Propriedades específicas
        button.setMnemonic(mnemonic);
        // Unlike createButton, this button takes focus so the mnemonic and keyboard use work, and
        // it gets a one-pixel black border.
        button.setFocusable(true);
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.setVerticalAlignment(SwingConstants.CENTER);
        button.setBorder(new LineBorder(Color.BLACK, 1));
        button.addFocusListener(new ButtonFocusBorderListener(button));

        return button;
    }

    /**
     * Cria um checkbox padr&atilde;o do receitanet.
     *
     * @param key Chave para mensagem do label.
     *
     * @return {@link JCheckBox}
     */
    public static JCheckBox createCheckBox(final String key) {
        final JCheckBox checkBox = new JCheckBox(getMensagem(key));
        checkBox.setRolloverEnabled(false);
        checkBox.setContentAreaFilled(false);
        checkBox.setFocusPainted(false);
        // These icons are static fields declared at the end of the class and are read only after
        // class initialisation has finished. A null icon falls back to the look-and-feel default.
        checkBox.setIcon(uncheckedIcon);
        checkBox.setSelectedIcon(checkedIcon);
        checkBox.setPressedIcon(uncheckedIcon);
        checkBox.setDisabledIcon(disabledIcon);
        checkBox.setFont(defaultFont);
        // This border is shown only while the box has focus, because CheckBoxFocusBorderListener
        // toggles its painting.
        checkBox.setBorder(new LineBorder(Color.BLACK));
        checkBox.addFocusListener(new CheckBoxFocusBorderListener(checkBox));
        return checkBox;
    }

    /**
     * Cria um label bold, normalmente utilizado na tela de identifica&ccedil;&atilde;o.
     *
     * @param id Chave para mensagem do label.
     *
     * @return {@link JLabel}
     */
    public static JLabel createBoldLabel(final String id) {
        // Starts from a plain label, so it keeps the grey colour, and only the font becomes bold.
        final JLabel label = createPlainLabel();
        label.setText(getMensagem(id));
        label.setFont(boldFont);
        return label;
    }

    /**
     * Cria um label plano, normalmente utilizado na tela de identifica&ccedil;&atilde;o.
     *
     * @return {@link JLabel}
     */
    public static JLabel createPlainLabel() {
        final JLabel label = new JLabel();
        label.setOpaque(false);
        label.setForeground(greyColor);
        label.setFont(defaultFont);
        return label;
    }

    /** Icone de checkbox ligado. */
    private static final Icon checkedIcon = loadIcon("imagem.checkbox.on");
    /** Icone de checkbox desligado. */
    private static final Icon uncheckedIcon = loadIcon("imagem.checkbox.off");
    /** Icone de checkbox desabilitado. */
    private static final Icon disabledIcon = loadIcon("imagem.checkbox.desativado");

}
