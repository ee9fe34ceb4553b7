package serpro.receitanet.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filtro que aceita todos os arquivos.
 */
public final class AllFilesFilter extends FileFilter {


    /**
     * Inst&acirc;ncia &uacute;nica para ser vinculada &agrave; janela.
     */
    public static final FileFilter allFilesFilter = new AllFilesFilter();

    /** {@inheritDoc}. */
    @Override
    public final boolean accept(final File file) {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public final String getDescription() {
        return "Todos os arquivos";
    }

}
