/*
 * Configures a single-file chooser whose labels, tooltips and mnemonics come from the
 * application's message bundle. A static block runs once, when the class is first loaded. It
 * writes those values into the UIManager defaults under "FileChooser." keys, so they are in place
 * before the constructor builds the dialog. The constructor then limits the filters to the
 * declaration filter and an all-files filter, and selects the declaration filter first.
 */
package serpro.receitanet.gui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

import serpro.receitanet.MensagensReceitanet;

/**
 * Seletor de arquivos do programa de transmissão.
 */
public final class ReceitanetFileChooser extends JFileChooser {

    static {
        // Maps each UIManager property suffix to the message key that holds its translated text.
        // HashMap order does not matter, because each entry is written on its own.
        final Map buttonsTextMessages = new HashMap();

        buttonsTextMessages
                .put("cancelButtonText", "dialogo.arquivo.cancel");
        buttonsTextMessages.put("openButtonText", "dialogo.arquivo.open");

        buttonsTextMessages.put("cancelButtonToolTipText",
                "dialogo.arquivo.cancel.tip");
        buttonsTextMessages
                .put("openButtonToolTipText", "dialogo.arquivo.open.tip");

        buttonsTextMessages.put("lookInLabelText", "dialogo.arquivo.lookin");
        buttonsTextMessages.put("fileNameLabelText",
                "dialogo.arquivo.filename");
        buttonsTextMessages.put("filesOfTypeLabelText",
                "dialogo.arquivo.filetype");

        for (final Iterator iterator = buttonsTextMessages.entrySet()
                .iterator(); iterator.hasNext();) {
            final Map.Entry entry = (Map.Entry) iterator.next();
            final String messageKey = entry.getValue().toString();
            final String message = MensagensReceitanet
                    .getMensagem(messageKey);
            // These are global defaults, so file choosers created later in the same application
            // read the same texts.
            UIManager.put("FileChooser." + entry.getKey(), message);
        }

        final Map buttonsMnemonicMessages = new HashMap();

        buttonsMnemonicMessages.put("cancelButtonMnemonic",
                "dialogo.arquivo.cancel.mnemonico");
        buttonsMnemonicMessages.put("openButtonMnemonic",
                "dialogo.arquivo.open.mnemonico");
        buttonsMnemonicMessages.put("lookInLabelMnemonic",
                "dialogo.arquivo.lookin.mnemonico");
        buttonsMnemonicMessages.put("fileNameLabelMnemonic",
                "dialogo.arquivo.filename.mnemonico");
        buttonsMnemonicMessages.put("filesOfTypeLabelMnemonic",
                "dialogo.arquivo.filetype.mnemonico");

        for (final Iterator iterator = buttonsMnemonicMessages.entrySet()
                .iterator(); iterator.hasNext();) {
            final Map.Entry entry = (Map.Entry) iterator.next();
            final String messageKey = entry.getValue().toString();
            // Mnemonics are stored as Integer key codes built from the character returned for each
            // mnemonic key.
            final Integer mnemonic = new Integer(MensagensReceitanet.getCaractere(messageKey));
            UIManager.put("FileChooser." + entry.getKey(), mnemonic);
        }

        UIManager.put("FileChooser.readOnly", Boolean.TRUE);
    }

    ReceitanetFileChooser() {
        // Turning off the built-in accept-all filter avoids a duplicate next to the application's
        // own all-files filter. The later setFileFilter call makes declarations the initial
        // choice.
        setAcceptAllFileFilterUsed(false);
        addChoosableFileFilter(DeclarationFileFilter.INSTANCE);
        addChoosableFileFilter(AllFilesFilter.allFilesFilter);
        setFileFilter(DeclarationFileFilter.INSTANCE);

        setDialogTitle(MensagensReceitanet
                .getMensagem("dialogo.arquivo.titulo"));
        setMultiSelectionEnabled(false);
    }

}
