/*
 * Decodes a server reply that may carry a file and a text, and saves that file on request. The
 * constructor registers the expected field names with messageBuilder, parses the bytes once and
 * keeps the values in fields. saveFile later picks a folder from the LOCAL_ARQ code, joins it with
 * the file name through resolveInside, which refuses names that resolve outside that folder, and
 * writes the bytes. getMessageText and getErrorCode split the text into a four-character code and
 * the rest.
 */
package serpro.receitanet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import serpro.receitanet.gui.MessageDialogs;

public final class FileMessage extends ReceivedMessage {
	
	private static final String fileNamePropertyName = "NOME_ARQ";
	private static final String filePropertyName = "ARQ";
	private static final String textPropertyName = "TEXTO";
	private static final String subtypePropertyName = "SUBTIPO";
	private static final String savingLocationPropertyName = "LOCAL_ARQ";
	
	/**
	 * Codes the LOCAL_ARQ field may carry; any other value makes saveFile throw ErroControle.
	 */
	private static final int savingLocationIgnore = 0;
	private static final int savingLocationManualChoice = 1;
	private static final int savingLocationConfig = 2;
	private static final int savingLocationDesired = savingLocationIgnore;
	
	private char subtype;
	/**
	 * When LOCAL_ARQ is absent, location keeps this default, so the file goes into the folder of
	 * the transmitted file.
	 */
	private char location = savingLocationDesired;
	
	private String fileName;
	private String text;
	
	private byte[] fileData;

	private FileKind kind;
	
	/**
	 * Field types are declared before parse is called; the casts below expect SUBTIPO and
	 * LOCAL_ARQ as Long, NOME_ARQ and TEXTO as String, and ARQ as byte[].
	 */
	public FileMessage(final Connection connection, final byte[] dados) {
		super(connection, dados);
		messageBuilder.defineFieldType(subtypePropertyName, 2);
		messageBuilder.defineFieldType(fileNamePropertyName, 0);
		messageBuilder.defineFieldType(savingLocationPropertyName, 2);
		messageBuilder.defineFieldType(filePropertyName, 1);
		messageBuilder.defineFieldType(textPropertyName, 0);
		
		final Map valores = messageBuilder.parse(dados);
		
		try {
			// SUBTIPO is mandatory: if it is absent the unboxing throws NullPointerException, and
			// a value outside FileKind.VALUES throws ArrayIndexOutOfBoundsException at the kind
			// lookup; both become the generic invalid-data error.
			subtype = (char) ((Long) valores.get(subtypePropertyName)).intValue();
			
			if (valores.containsKey(fileNamePropertyName))
				fileName = (String) valores.get(fileNamePropertyName);
			
			if (valores.containsKey(savingLocationPropertyName))
				location = (char) ((Long) valores.get(savingLocationPropertyName)).intValue();
			
			if (valores.containsKey(filePropertyName))
				fileData = (byte[]) valores.get(filePropertyName);
			
			// TEXTO is read without a containsKey check, so text is null when the field is absent.
			text = (String) valores.get(textPropertyName);
	
			kind = FileKind.VALUES[subtype];
		} catch (final NullPointerException | ArrayIndexOutOfBoundsException e) {
				throw new ErroGenerico("transmissao.erro.mensagem_desconhecida").comDetalhe(
					"Transmissão cancelada. Dados inválidos recebidos do servidor.");
		}
	}
	
	/**
	 * Nothing is written when the message carries no bytes or an empty array. The name falls back
	 * to the transmitted file's received name when NOME_ARQ was absent.
	 */
	public final void saveFile(final ArquivoTransmissao fileTransmission) {
		if ((fileData == null) || (fileData.length == 0))
			return;
		
		final File file;
		final String baseFileName;
		baseFileName = fileName == null ? fileTransmission.getNomeArquivoRec() : fileName;
		String choice = null;
		
		switch (location) {
			case savingLocationIgnore:
				choice = fileTransmission.getArquivo().getAbsoluteFile().getParent();
				break;
				
			case savingLocationManualChoice:
				choice = chooseSavePath(fileTransmission);
				break;
				
			case savingLocationConfig:
				choice = ReceitanetUtils.getDiretorioConfig().getAbsolutePath();
				break;
				
			default:
				throw new ErroControle("transmissao.erro.mensagem_desconhecida").comDetalhe(text);
		}
		
		// A manual choice is already a full path from the dialog, so it is used as is; the other
		// two cases give a folder that is joined with the name and checked by resolveInside.
		file = location == savingLocationManualChoice ? new File(choice) : resolveInside(choice, baseFileName);
		FileOutputStream fileOutputStream = null;
		try {
			try {
				fileOutputStream = new FileOutputStream(file);
				fileOutputStream.write(fileData);
			}
			catch (final IOException e) {
				throw new ErroGravacaoArquivo(baseFileName, e);
			}
		}
		finally {
			// A failure to close is only logged, so it does not replace an ErroGravacaoArquivo
			// already thrown by the write.
			try {
				if (fileOutputStream != null)
					fileOutputStream.close();
			}
			catch (final IOException e) {
				ReceitanetLogger.SINGLETON.avisar("Detectado um erro", e);
			}
		}
	}

	/**
	 * Keeps showing the save dialog until it has a usable path. Approving an existing file asks
	 * for overwrite confirmation, a new file needs an existing parent folder, and cancelling falls
	 * back to the proposed default next to the transmitted file. Each candidate is probed by
	 * creating and deleting it, and an IOException clears choice so the dialog opens again.
	 */
	private String chooseSavePath(final ArquivoTransmissao fileTransmission) {
		String choice = null;
		final File file;
		final JFileChooser chooser;
		final String actualPath;
		String dialogFileName;
		
		actualPath = fileTransmission.getArquivo().getAbsoluteFile().getParent();
		chooser = new JFileChooser(actualPath);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		
		dialogFileName = fileName == null ? fileTransmission.getNomeArquivoRec() : fileName;
		
		file = resolveInside(actualPath, dialogFileName);
		chooser.setSelectedFile(file);
	
		while (choice == null) {
			switch (chooser.showSaveDialog(null)) {
				case JFileChooser.APPROVE_OPTION :
					if (chooser.getSelectedFile().exists()) {
						if (JOptionPane.showConfirmDialog(null, "Quer sobrescrever o arquivo " + chooser.getSelectedFile().getName() + "?", "Receitanet", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
							choice = chooser.getSelectedFile().getAbsolutePath();
					}
					else {
						if (chooser.getSelectedFile().getParentFile().exists())
							choice = chooser.getSelectedFile().getAbsolutePath();
						else
							MessageDialogs.getInstance().showWarning("Favor informar uma pasta que já existe.");
					}
					break;
			
				default :
					choice = file.getAbsolutePath();
					break;
			}
			
			// Confirma que o caminho escolhido pode ser gravado
			if (choice != null) {
				try {
					final File temp = new File(choice);
					temp.createNewFile();
					temp.delete();
				} catch (IOException e) {
					choice = null;
				}
			}
		}
		return choice;
	}

	/**
	 * Both paths are made canonical before comparing, so '..' segments are resolved, and the
	 * separator appended to the base stops a sibling such as /data/out2 from matching /data/out.
	 * Example: base /data/out with name ../x.txt gives /data/x.txt, which does not start with
	 * /data/out/ and is refused. A null base is compared as the empty path, which resolves to the
	 * working directory.
	 */
	private static File resolveInside(final String base, final String name) {
		final File file = new File(base, name);
		try {
			String basePath = new File(base == null ? "" : base).getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			if (!file.getCanonicalPath().startsWith(basePath))
				throw new ErroGenerico("transmissao.erro.mensagem_desconhecida").comDetalhe(
					"Transmissão cancelada. Dados inválidos recebidos do servidor.");
		} catch (final IOException e) {
			throw new ErroGravacaoArquivo(name, e);
		}
		return file;
	}

	/**
	 * A text whose fifth character is a dot is read as a four-character code, the dot and a
	 * message: for '1234.Arquivo gravado' this returns 'Arquivo gravado' and getErrorCode returns
	 * '1234'; other texts come back whole with an empty code.
	 */
	public final String getMessageText() {
		if ((text.length() >= 5)
				&& (text.charAt(4) == '.'))
			return text.substring(5);
		return text;
	}
	
	public final String getErrorCode() {
		if ((text.length() >= 5)
				&& (text.charAt(4) == '.'))
			return text.substring(0, 4);
		return "";
	}

	/**
	 * True when the FileKind selected by SUBTIPO reports itself active.
	 */
	public final boolean isRequired() {
		return kind.isActive();
	}

}
