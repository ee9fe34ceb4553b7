package serpro.receitanet.gui;

import static serpro.receitanet.MensagensReceitanet.getCaractere;
import static serpro.receitanet.MensagensReceitanet.getMensagem;

import serpro.receitanet.util.Misc;

/**
 * Aplica m&aacute;scara ao n&uacute;mero de controle.
 */
public final class ControlNumberMask {

    private static final char digitPlaceholder = getCaractere("mascara.identificacao.digito");
    private static final String controlMask =
        getMensagem("mascara.identificacao.controle");

	/**
     * Formata o n&uacute;mero de controle com a m&aacute;scara.
     *
     * @param number n&uacute;mero de controle que ser&aacute; inserido na m&aacute;scara.
     *
     * @return N&uacute;mero de controle formatado.
     */
    public final String format(final String number) {
        // Padded to ten characters so each digit placeholder can take the next one by index.
        final String zeroFilledNumber = Misc.preencherComZerosAEsquerda(number, 10);
        final StringBuffer formatedNumberBuffer = new StringBuffer();
        int i = 0;

        for (int j = 0; j < controlMask.length(); j++) {
            final char currentMaskChar = controlMask.charAt(j);
            if (currentMaskChar == digitPlaceholder) {
                // Placeholders take digits left to right, and other mask characters are copied as
                // is. A mask with more placeholders than the padded string has characters makes
                // charAt throw.
                formatedNumberBuffer.append(zeroFilledNumber.charAt(i++));
            } else {
                formatedNumberBuffer.append(currentMaskChar);
            }
        }

        return formatedNumberBuffer.toString();
    }

}
