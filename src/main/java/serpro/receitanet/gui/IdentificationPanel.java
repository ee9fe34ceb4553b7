package serpro.receitanet.gui;

import static serpro.receitanet.MensagensReceitanet.getMensagem;
import static serpro.receitanet.gui.UiUtils.createBoldLabel;
import static serpro.receitanet.gui.UiUtils.createPlainLabel;
import static serpro.receitanet.gui.UiUtils.createTitledBorder;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tela de identifica&ccedil;&atilde;o do contribuinte.
 */
public final class IdentificationPanel extends JPanel {

    /** Label que exibe o tipo de NI. */
    private JLabel typeLabel;
    /** Label que exibe a descri&ccedil;&atilde;o da declara&ccedil;&atilde;o. */
    private JLabel declarationLabel;
    /** Label que exibe o label do n&uacute;mero de controle do arquivo. */
    private JLabel controlLabel;
    /** Label que exibe o label do tipo de contribuinte. */
    private JLabel taxpayerTypeLabel;
    /** Label que exibe o n&uacute;mero de identifica&ccedil;&atilde;o. */
    private JLabel typeValue;
    /** Label que exibe a descri&ccedil;&atilde;o da declara&ccedil;&atilde;o. */
    private JLabel declarationValue;
    /** Label que exibe o n&uacute;mero de controle do arquivo. */
    private JLabel controlValue;
    /** Label que exibe o tipo de contribuinte. */
    private JLabel taxpayerTypeValue;

    /** Cria o painel. */
    public IdentificationPanel() {
        // Four rows in one column, each with an equal share of the height. Exactly four rows are
        // added below.
        super( new GridLayout( 4, 1 ) );
        // Criação dos labels
        typeLabel = createBoldLabel( "texto.identificacao.tipo.ni" );
        declarationLabel = createBoldLabel( "texto.identificacao.declaracao" );
        controlLabel = createBoldLabel( "texto.identificacao.controle" );
        taxpayerTypeLabel = createBoldLabel( "texto.identificacao.tipo.contribuinte" );
        // Criação dos Values
        typeValue = createPlainLabel();
        declarationValue = createPlainLabel();
        controlValue = createPlainLabel();
        taxpayerTypeValue = createPlainLabel();
        // Criação dos linhas
        final JPanel typeRow = createRow( typeLabel, typeValue );
        final JPanel taxpayerTypeRow = createRow( taxpayerTypeLabel, taxpayerTypeValue );
        final JPanel declarationRow = createRow( declarationLabel, declarationValue );
        final JPanel controlRow = createRow( controlLabel, controlValue );
        // Adição das linhas
        setOpaque( false );
        setBorder( createTitledBorder( "titulo.identificacao" ) );
        // Add order, not creation order, sets the rows from top to bottom: type, declaration,
        // control number, taxpayer type.
        add( typeRow );
        add( declarationRow );
        add( controlRow );
        add( taxpayerTypeRow );
        // Fixed position and size. They hold only while the parent lays out its children by their
        // bounds.
        setBounds( 173, 162, 485, 117 );
    }

    /**
     * Cria uma linha com os labels do Label e o Value.
     *
     * @param label Label
     * @param value Valor
     *
     * @return {@link JPanel}
     */
    private static JPanel createRow(final JLabel label, final JLabel value) {
        // The label keeps its preferred width on the left, and the value fills the rest of the
        // row.
        final JPanel row = new JPanel(new BorderLayout());
        // Transparent so whatever is painted behind the panel shows through.
        row.setOpaque(false);
        row.add(label, BorderLayout.WEST);
        row.add(value, BorderLayout.CENTER);
        return row;
    }

    /**
     * Restaura os textos dos labels e limpa os valores exibidos na tela.
     */
    public final void clearValues() {
        // Label texts are restored because setTypeLabel and setTaxpayerTypeLabel replace them.
        // Values are emptied with "" rather than null.
        typeLabel.setText( getMensagem("texto.identificacao.tipo.ni"));
        declarationLabel.setText( getMensagem( "texto.identificacao.declaracao" ) );
        controlLabel.setText( getMensagem( "texto.identificacao.controle" ) );
        taxpayerTypeLabel.setText( getMensagem( "texto.identificacao.tipo.contribuinte" ) );
        typeValue.setText( "" );
        declarationValue.setText( "" );
        controlValue.setText( "" );
        taxpayerTypeValue.setText( "" );
    }

    /**
     * Atualiza o valor do tipo de identificação.
     *
     * @param typeLabel Tipo de identificação
     */
    public final void setTypeLabel(final String typeLabel) {
        // The ": " suffix is added here, so callers pass the bare label text.
        this.typeLabel.setText( typeLabel + ": " );
    }

    /**
     * Atualiza o valor do tipo de identificação do documento.
     *
     * @param typeValue Valor do tipo de identificação
     */
    public final void setTypeValue(final String typeValue) {
        this.typeValue.setText( typeValue );
    }

    /**
     * Atualiza o valor da declaração.
     *
     * @param declarationValue Valor da declaração
     */
    public final void setDeclarationValue(final String declarationValue) {
        this.declarationValue.setText( declarationValue );
    }

    /**
     * Atualiza o valor do n&uacute;mero de controle.
     *
     * @param controlValue N&uacute;mero de controle.
     */
    public final void setControlValue(final String controlValue) {
        this.controlValue.setText( controlValue );
    }

    /**
     * Atualiza o valor do tipo de contribuinte.
     *
     * @param taxpayerTypeValue Tipo de contribuinte.
     */
    public final void setTaxpayerTypeValue(final String taxpayerTypeValue) {
        this.taxpayerTypeValue.setText( taxpayerTypeValue );
    }

    /**
     * Atualiza o valor do label do tipo de contribuinte.
     *
     * @param taxpayerTypeLabel Label do tipo de contribuinte.
     */
    public final void setTaxpayerTypeLabel(final String taxpayerTypeLabel) {
        // Same rule as setTypeLabel: pass the text without the trailing separator.
        this.taxpayerTypeLabel.setText( taxpayerTypeLabel + ": " );
    }

}
