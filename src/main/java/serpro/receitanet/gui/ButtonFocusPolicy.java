/*
 * Gives a focus order over buttons in the order they were added, skipping disabled ones and
 * wrapping at both ends; the container argument goes unused. The first and last lookups fall back
 * to the neighbour walks when the end button is disabled.
 */
package serpro.receitanet.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Vector;

import javax.swing.AbstractButton;

public final class ButtonFocusPolicy extends FocusTraversalPolicy {
	/**
	 * Since add keeps nulls out, the walks' loops end only by returning.
	 */
	private Vector items;

	public ButtonFocusPolicy() {
		this.items = new Vector();
	}

	public final Component getComponentAfter(Container container, Component aComponent) {
		return this.nextEnabled(container, aComponent, aComponent);
	}

	// Walks forward cyclically to the next enabled component; null once the walk returns to the original
	private Component nextEnabled(Container container, Component aComponent, Component original) {
		Component next = null;
		// With A, B and C where B is disabled, the walk from A skips B and returns C. A component
		// not in the list has index -1, so the walk starts at the first button.
		while ((next = (Component) this.items.get((this.items.indexOf(aComponent) + 1) % this.items.size())) != null) {
			if (next.equals(original)) {
				return null;
			} else if (next.isEnabled()) {
				return next;
			} else {
				aComponent = next;
			}
		}
		return null;
	}

	public final Component getComponentBefore(Container container, Component aComponent) {
		final Component original = aComponent;
		Component previous = null;
		// An index below zero wraps to the last button, which is also where a component not in the
		// list starts.
		while ((previous = (Component) this.items.get(((this.items.indexOf(aComponent) - 1) < 0) ? this.items.size() - 1
				: (this.items.indexOf(aComponent) - 1))) != null) {
			if (previous.equals(original)) {
				return null;
			} else if (previous.isEnabled()) {
				return previous;
			} else {
				aComponent = previous;
			}
		}
		return null;
	}

	public final Component getDefaultComponent(Container container) {
		return getFirstComponent(container);
	}

	public final Component getLastComponent(Container container) {
		Component last = (Component) this.items.lastElement();
		if (last.isEnabled()) {
			return last;
		} else {
			return getComponentBefore(container, last);
		}
	}

	public final Component getFirstComponent(Container container) {
		Component first = (Component) this.items.get(0);
		if (first.isEnabled()) {
			return first;
		} else {
			return getComponentAfter(container, first);
		}
	}

	public final void add(AbstractButton aComponent) {
		if (aComponent != null) {
			this.items.add(aComponent);
		}
	}
}
