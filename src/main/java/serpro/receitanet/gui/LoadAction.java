/*
 * Swing action that lets the user pick a declaration file, opens it through ControleReceitanet and
 * fills the main panel and its identification panel with the result. chooseFile restores the last
 * directory from user preferences, shows the chooser, and saves the directory again whether or not
 * a file was approved. actionPerformed then picks a declaration text template by testing, in
 * order, the DNF system, period and year, year alone, and the two exercise strings. Any
 * ReceitanetException is reported on the view instead of propagating.
 */
package serpro.receitanet.gui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

import serpro.receitanet.ArquivoTransmissao;
import serpro.receitanet.ControleReceitanet;
import serpro.receitanet.MensagensReceitanet;
import serpro.receitanet.ReceitanetException;

/**
 * Carrega uma declaração para transmissão.
 * 
 * @see javax.swing.Action
 */
public final class LoadAction extends AbstractAction {

    private ControleReceitanet controller;
    /**
     * Kept between invocations and loaded from preferences only while it is null.
     */
    private File lastDirectory;
    private MainPanel view;
    private ControlNumberMask formatter;
    private ReceitanetFileChooser chooser;

    public LoadAction(final MainPanel view) {
        super("Carregar", UiUtils.loadIcon("imagem.botao.carregar"));
        this.view = view;
        this.controller = new ControleReceitanet();
        this.formatter = new ControlNumberMask();
        this.chooser = new ReceitanetFileChooser();
    }

    @Override
    public final void actionPerformed(final ActionEvent event) {
        try {
            final File selected = chooseFile();
            if (selected == null) {
                return;
            }
            final ArquivoTransmissao arquivo = controller.openFile(selected,
                    view.getFrame());

            view.setDeclaration(arquivo);
            view.setFilePath(selected.getPath());
            // Signing is enabled only for certifiable files that do not already carry a signature.
            view.setSignatureEnabled(arquivo.isCertificavel()
                    && !arquivo.hasSignature());

            final IdentificationPanel panel = view.getStatusPanel();
            panel.setTypeLabel(arquivo.getTipoIdentificacao().getNome());
            panel.setTypeValue(arquivo.getTipoIdentificacao().aplicarMascara(
                    arquivo.getNI()));

            final String pgdExercise = arquivo.getExercicioPGD();
            final String fileExercise = arquivo.getExercicioArquivo();
            final String dnfSystem = arquivo.getSistemaDNF();
            // Unboxes the Integer getters; the branches below treat values of zero or less as
            // absent.
            final int period = arquivo.getPeriodoCompetencia();
            final int year = arquivo.getAnoCompetencia();

            // An exercise counts as present only if it is non-null and, after trimming, neither
            // empty nor "0"; for example " 0 " and "  " both count as absent.
            final boolean hasPgdExercise = pgdExercise != null
                    && (!pgdExercise.trim().equals("0") && pgdExercise
                            .trim().length() != 0);
            final boolean hasFileExercise = fileExercise != null
                    && (!fileExercise.trim().equals("0") && fileExercise.trim()
                            .length() != 0);
            final String fullSystemIdentifier = arquivo.getSistema();
            // Keeps at most the first 15 characters: a 20-character identifier is cut to 15, while
            // a 10-character one stays whole.
            final String systemIdentifier = fullSystemIdentifier.substring(0,
                    Math.min(15, fullSystemIdentifier.length()));

            final String declarationText;

            // The first matching branch wins. A non-empty DNF system forces the template without
            // exercise even when period and year are set. Period 3 with year 0 skips both
            // competence branches and falls through to the exercise checks.
            if (dnfSystem != null && dnfSystem.length() > 0) {
                declarationText = MensagensReceitanet.formatarMensagem(
                        "mascara.identificacao.programa.exercicio.nenhum",
                        new Object[]{systemIdentifier});
            } else if (period > 0 && year > 0) {
                declarationText = MensagensReceitanet.formatarMensagem(
                        "mascara.identificacao.programa.exercicio.competencia",
                        new Object[]{systemIdentifier, Integer.toString(period),
                                Integer.toString(year)});
            } else if (year > 0) {
                declarationText = MensagensReceitanet.formatarMensagem(
                        "mascara.identificacao.programa.exercicio.competencia_ano",
                        new Object[]{systemIdentifier,
                                Integer.toString(year)});
            } else if (hasPgdExercise && hasFileExercise) {
                declarationText = MensagensReceitanet
                        .formatarMensagem(
                                "mascara.identificacao.programa.exercicio.pa_arquivo",
                                new Object[]{systemIdentifier,
                                        pgdExercise, fileExercise});
            } else if (!hasPgdExercise && hasFileExercise) {
                declarationText = MensagensReceitanet
                        .formatarMensagem(
                                "mascara.identificacao.programa.exercicio.arquivo",
                                new Object[]{systemIdentifier,
                                        fileExercise});
            } else if (hasPgdExercise && !hasFileExercise) {
                declarationText = MensagensReceitanet
                        .formatarMensagem(
                                "mascara.identificacao.programa.exercicio.pa",
                                new Object[]{systemIdentifier,
                                        pgdExercise});

            } else {
                declarationText = MensagensReceitanet.formatarMensagem(
                        "mascara.identificacao.programa.exercicio.nenhum",
                        new Object[]{systemIdentifier});
            }

            panel.setDeclarationValue(declarationText);
            // The control number becomes decimal text before masking, so -1 reaches the formatter
            // as "-1".
            panel.setControlValue(formatter.format(Long.toString(arquivo
                    .getControlNumber())));

            // Files without a declared name throw UnsupportedOperationException here, which is
            // shown as an empty value.
            try {
                panel.setTaxpayerTypeValue(arquivo.getNome());
            } catch (final UnsupportedOperationException uoe) {
                panel.setTaxpayerTypeValue("");
            }
            panel.setTaxpayerTypeLabel(arquivo.getTituloNi());
        } catch (final ReceitanetException receitanetException) {
            view.reportError(receitanetException.getMessage());
        }
    }

    private File chooseFile() {
        // Preferences are read only while no directory is cached. A stored path that no longer
        // exists or is not a directory is dropped, and the chooser then opens at its default
        // directory.
        if (lastDirectory == null) {
            final Preferences preferences = Preferences.userRoot();
            try {
                if (preferences.nodeExists("br/gov/serpro/receitanet")) {
                    final String path = preferences.node(
                            "br/gov/serpro/receitanet").get("diretorio", null);
                    if (path != null) {
                        lastDirectory = new File(path);
                        if (!(lastDirectory.exists() && lastDirectory
                                .isDirectory())) {
                            lastDirectory = null;
                        }
                    }
                }
            } catch (final BackingStoreException e) {
                // Ignorado.
            }
        }

        chooser.setCurrentDirectory(lastDirectory);
        final int operationResult = chooser.showOpenDialog(view);
        // The chooser's directory is kept even after a cancel, so the next dialog reopens where
        // the user left off.
        lastDirectory = chooser.getCurrentDirectory();

        final Preferences preferences = Preferences.userRoot();
        try {
            // The write happens whether the dialog was approved or cancelled; a
            // BackingStoreException is ignored, and the directory then lives only in
            // lastDirectory.
            preferences.node("br/gov/serpro/receitanet").flush();
            preferences.node("br/gov/serpro/receitanet").put("diretorio",
                    lastDirectory.getAbsolutePath());
            preferences.node("br/gov/serpro/receitanet").flush();
        } catch (final BackingStoreException exc) {
            // Ignorado.
        }

        // Any result other than approval yields null, which actionPerformed treats as nothing to
        // load.
        if (operationResult != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        return chooser.getSelectedFile();
    }

}
