/*
 * Draws a one-pixel outline with slightly rounded corners in a fixed color and reserves a 4-pixel
 * margin on every side. The text-field UI installs it in place of the field's default border.
 */
package serpro.receitanet.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

final class RoundedBorder extends AbstractBorder {
	
	private Color color;
	private RoundedTextFieldUI owner;

	public RoundedBorder(final RoundedTextFieldUI owner, final Color color) {
		this.owner = owner;
		this.color = color;
	}
	
	@Override
	public final void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height) {
		final Color previousColor = g.getColor();
		g.setColor(color);
		// Width and height are reduced by one because drawRoundRect covers width+1 by height+1
		// pixels. Without that, the right and bottom edges would fall outside the component.
		g.drawRoundRect(x, y, width - 1, height - 1, 2, 2);
		g.setColor(previousColor);
	}
	
	@Override
	public final Insets getBorderInsets(final Component c) {
		return new Insets(4, 4, 4, 4);
	}
	
	@Override
	public final Insets getBorderInsets(final Component c, final Insets i) {
		i.bottom = 4;
		i.right = 4;
		i.top = 4;
		i.left = 4;
		return i;
	}

}
