/*
 * Builds the main window's content with absolute positioning: a read-only file field with a load
 * button, an identification panel, an optional signature checkbox, send and exit buttons, and a
 * column of link buttons. The load and send actions are given this panel. Sending starts disabled,
 * and only setDeclaration enables it. reset and reportError put the controls back in that initial
 * state and drop the chosen declaration. The signature checkbox may not exist, so every method
 * that touches it checks for null first.
 */
package serpro.receitanet.gui;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import serpro.receitanet.ArquivoTransmissao;
import serpro.receitanet.MensagensReceitanet;

public final class MainPanel extends JPanel {
	/**
	 * No bounds are set on it here, although the panel uses no layout manager.
	 */
	private IdentificationPanel statusPanel;

	/**
	 * Stays null when the Linux build flag is set, because it is then never created.
	 */
	private JCheckBox signatureCheckBox;

	private JButton sendButton;

	private JButton exitButton;

	private JTextField fileField;

	private JButton loadButton;

	/**
	 * The declaration to send. It is null until setDeclaration is called, and null again after
	 * reset.
	 */
	private ArquivoTransmissao selectedDeclaration;
	
	JFrame frame;
	
	/**
	 * Created once in the constructor; AboutAction only makes it visible.
	 */
	AboutDialog aboutDialog = null;

	public MainPanel(MainFrame frame) {
		// With a null layout, a child shows only if it is given explicit bounds through setBounds.
		super(null);
		this.frame = frame;
		this.setOpaque(false);

		JLabel textoReceitanet = UiUtils.createLabel("texto.receitanet");
        textoReceitanet.setFont(UiUtils.defaultFont);
		textoReceitanet.setBounds(145, 25, 545, 36);
		this.add(textoReceitanet);

		JLabel textoMensagem = UiUtils.createLabel("texto.instrucoes");
		textoMensagem.setBounds(175, 82, 490, 30);
        textoMensagem.setFont(UiUtils.defaultFont);
		this.add(textoMensagem);

		fileField = new JTextField();
		fileField.setUI(new RoundedTextFieldUI(UiUtils.orangeColor));

		fileField.setOpaque(false);
		fileField.setPreferredSize(new Dimension(270, 25));
		fileField.setFont(UiUtils.defaultFont);
		fileField.setForeground(new Color(125, 125, 125));
		// Read-only and unfocusable: the path changes only through setFilePath, and focus
		// traversal skips the field.
		fileField.setEditable(false);
		fileField.setFocusable(false);

		loadButton = UiUtils.createMnemonicButton(new LoadAction(this),
				UiUtils.loadIcon("imagem.botao.carregar.sobre"), MensagensReceitanet
						.getCaractere("botao.carregar.mnemonico"));
		loadButton.setPreferredSize(new Dimension(92, 27));

		Box box = Box.createHorizontalBox();
		box.add(fileField);
		box.add(Box.createHorizontalStrut(10));
		box.add(loadButton);
		box.setBounds(175, 126, 480, 27);
		this.add(box);

		statusPanel = new IdentificationPanel();
		this.add(statusPanel);

		// The signature option is not offered in the Linux build
		if (!MensagensReceitanet.getBooleano("versao.bb.linux")) {
			signatureCheckBox = UiUtils.createCheckBox("texto.checkbox.assinatura");
			signatureCheckBox.setMnemonic(MensagensReceitanet
					.getCaractere("assinar.declaracao.mnemonico"));
			// Starts disabled; only setSignatureEnabled can turn it on.
			signatureCheckBox.setEnabled(false);
			signatureCheckBox.setBounds(177, 302, 180, 32);
			this.add(signatureCheckBox);
		}
		
		sendButton = UiUtils.createMnemonicButton(new SendAction(this),
				UiUtils.loadIcon("imagem.botao.enviar.sobre"), MensagensReceitanet
						.getCaractere("botao.enviar.mnemonico"));
		// Send shows its disabled icon until setDeclaration enables it.
		sendButton.setDisabledIcon(UiUtils.loadIcon("imagem.botao.enviar.desativado"));
		sendButton.setBounds(552, 297, 103, 32);
		sendButton.setEnabled(false);
		this.add(sendButton);

		// Must run after this.frame is assigned, because the dialog is built with that frame.
		aboutDialog = new AboutDialog(this.frame);

        JButton helpButton = UiUtils.createButton(
                new HelpAction("apresentacao.url.ajuda",
                               UiUtils.loadIcon("imagem.icone.ajuda"),
                               false),
                "texto.link.ajuda", 
                UiUtils.loadIcon("imagem.icone.ajuda.sobre"));

        JButton declarationsButton = UiUtils.createButton(
                new HelpAction("apresentacao.url.declaracoes",
                               UiUtils.loadIcon("imagem.icone.upload"),
                               false),
                "texto.link.declaracoes", 
                UiUtils.loadIcon("imagem.icone.upload.sobre"));

        JButton browserButton = UiUtils.createButton(
			  new HelpAction("apresentacao.url.informacoes",
			                 UiUtils.loadIcon("imagem.icone.link"),
			                 false),
              "texto.link.informacoes", 
              UiUtils.loadIcon("imagem.icone.link.sobre"));

        JButton ecacButton = UiUtils.createButton(
                new HelpAction("apresentacao.url.atendimento",
                               UiUtils.loadIcon("imagem.icone.ecac"),
                               false),
                "texto.link.ecac", 
                UiUtils.loadIcon("imagem.icone.ecac.sobre"));

        JButton aboutButton = UiUtils.createButton(new AboutAction(this, "Sobre", UiUtils.loadIcon("imagem.icone.sobre")),
                "texto.link.sobre", UiUtils.loadIcon("imagem.icone.sobre.over"));
        
		// All five link buttons get the same small, title-coloured text and a listener that
		// lightens the text on hover.
		styleButton(helpButton);
		styleButton(declarationsButton);
		styleButton(browserButton);
		styleButton(ecacButton);
		styleButton(aboutButton);

		helpButton.setBounds(20, 159, 100, 26);
		declarationsButton.setBounds(20, 201, 100, 40);
		browserButton.setBounds(20, 259, 100, 40);
		ecacButton.setBounds(20, 323, 100, 26);
		aboutButton.setBounds(20, 367, 100, 26);

		this.add(helpButton);
		this.add(declarationsButton);
		this.add(browserButton);
		this.add(ecacButton);
		this.add(aboutButton);

		JLabel versionLabel = UiUtils.createLabel("gui.texto.versao.receitanet");
		// Example: label text "1.0" becomes "1.0J". Non-production builds then get two spaces and
		// the build string in parentheses.
		String version = versionLabel.getText().concat("J");
		// Non-production builds show the build identifier next to the version
		if (!MensagensReceitanet.getBooleano("build.producao")) {
			String buildString = MensagensReceitanet.getMensagem("gui.texto.build");
			version = version.concat("  (" + buildString + ")");
		}

		versionLabel.setText(version);
		versionLabel.setForeground(UiUtils.darkColor);
        versionLabel.setFont(UiUtils.smallFont);
		versionLabel.setBounds(67, 415, 180, 11);
		this.add(versionLabel);

		exitButton = UiUtils.createMnemonicButton(
				new ExitAction(this, UiUtils.loadIcon("imagem.botao.sair")), UiUtils
						.loadIcon("imagem.botao.sair.sobre"), MensagensReceitanet
						.getCaractere("botao.sair.mnemonico"));
		exitButton.setBounds(563, 348, 92, 27);
		exitButton.setEnabled(true);
		this.add(exitButton);

		// Focus order is load, signature, send, exit. setFocusTraversalPolicyProvider makes the
		// panel apply this order to its own children.
		ButtonFocusPolicy policy = new ButtonFocusPolicy();
		policy.add(this.loadButton);
		policy.add(this.signatureCheckBox);
		policy.add(this.sendButton);
		policy.add(this.exitButton);
		this.setFocusTraversalPolicy(policy);
		this.setFocusTraversalPolicyProvider(true);
	}

	/**
	 * Shared styling; the hover listener restores titleColor on exit, so both must use the same
	 * colour.
	 */
	private void styleButton(JButton button) {
		button.setForeground(UiUtils.titleColor);
		button.addMouseListener(new ButtonHoverListener(this, button));
        button.setFont(UiUtils.smallFont);
	}

	/**
	 * Back to the start state: focus on load, identification cleared, send and signature disabled
	 * and unticked, path and declaration dropped.
	 */
	public final void reset() {
		this.loadButton.requestFocusInWindow();
		this.statusPanel.clearValues();
		this.sendButton.setEnabled(false);
		if (this.signatureCheckBox != null) {
			this.signatureCheckBox.setEnabled(false);
			this.signatureCheckBox.setSelected(false);
		}
		this.fileField.setText("");
		this.selectedDeclaration = null;
	}

	public final JFrame getFrame() {
		return this.frame;
	}

	public final IdentificationPanel getStatusPanel() {
		return this.statusPanel;
	}

	/**
	 * Shows the error first, then resets, so a failed step leaves no stale path or enabled send
	 * button.
	 */
	public final void reportError(String message) {
		MessageDialogs.getInstance().showErrorMessage(message);
		this.reset();
	}

	/**
	 * Disabling also clears the tick. It moves focus to the load button if the checkbox owns it,
	 * since a disabled component should not keep focus.
	 */
	public final void setSignatureEnabled(boolean val) {
		if (this.signatureCheckBox != null) {
			if (!val) {
				this.signatureCheckBox.setSelected(false);
				if (this.signatureCheckBox.isFocusOwner()) {
					this.loadButton.requestFocusInWindow();
				}
			}
			this.signatureCheckBox.setEnabled(val);
		}
	}

	public final void setFilePath(String file) {
		this.fileField.setText(file);
		// Putting the caret at 0 makes a long path show its start rather than its end.
		this.fileField.setCaretPosition(0);
	}

	/**
	 * Reports false when the checkbox does not exist, so callers need no build check.
	 */
	public final boolean isSignatureSelected() {
		if (this.signatureCheckBox == null) {
			return false;
		} else {
			return this.signatureCheckBox.isSelected();
		}
	}

	/**
	 * Enables send on every call; only reset turns it off again.
	 */
	public final void setDeclaration(ArquivoTransmissao declaration) {
		this.selectedDeclaration = declaration;
		this.sendButton.setEnabled(true);
	}

	public final ArquivoTransmissao getDeclaration() {
		return this.selectedDeclaration;
	}
}
