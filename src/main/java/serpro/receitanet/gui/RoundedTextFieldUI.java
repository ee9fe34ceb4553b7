/*
 * Metal-based text-field look that, on install, gives the field a rounded border in the chosen
 * line color (black by default) and makes it non-opaque.
 */
package serpro.receitanet.gui;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalTextFieldUI;

public final class RoundedTextFieldUI extends MetalTextFieldUI {

	private Border border;
	
	public RoundedTextFieldUI(final Color lineColor) {
		border = new RoundedBorder(this, lineColor); 
	}
	
	public RoundedTextFieldUI() {
		this(Color.BLACK);
	}
	
	@Override
	public final void installUI(final JComponent c) {
		super.installUI(c);
		c.setBorder(border);
		c.setOpaque(false);
	}

}
