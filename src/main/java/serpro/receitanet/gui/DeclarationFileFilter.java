package serpro.receitanet.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import serpro.receitanet.MensagensReceitanet;

/**
 * FileFilter para exibir somente arquivos de declara&ccedil;&atilde;o do Receitanet.
 */
public final class DeclarationFileFilter extends FileFilter implements java.io.FileFilter {


	/**
	 * Inst&acirc;ncia &uacute;nica para utilizar em JFileChooser por exemplo.
	 */
	public static final DeclarationFileFilter INSTANCE = new DeclarationFileFilter();

	/**
     * Extens&atilde;o dos arquivos que ser&atilde;o exibidos.
     */
    private static final String declarationExtension =
        MensagensReceitanet.getMensagem("extensao.arquivos.declaracao").toUpperCase();


    /** Construtor default. */
    private DeclarationFileFilter() {}

	/** {@inheritDoc} */
	@Override
	public final boolean accept(final File file) {

		final String fName = file.getName().toUpperCase();
		// Both sides are upper-cased, so the match ignores case. A name that is only the
		// extension, with nothing before it, does not count as a declaration.
		final boolean notDeclarationFile = fName.equals(declarationExtension)
				|| !fName.endsWith(declarationExtension);

		// Directories always pass so the file chooser can still browse into them.
		return (file.isDirectory() || !notDeclarationFile);
	}

	/**
	 * Retorna a descri&ccedil;&atilde;o do filtro para as extens&otilde;es.
	 *
	 * @return {@link String}
	 */
	@Override
	public final String getDescription() {
		return MensagensReceitanet.getMensagem("descricao.arquivos.declaracao");
	}


}
