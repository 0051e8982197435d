/*
 * Contract for a visual change between two widgets: set both, report completion, paint, and return
 * either widget.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import net.prinevo.bemobile.ui.core.Widget;

public interface Transition {
	public void setBounds(Widget previous, Widget next);

	public boolean isFinished();

	public void paint(Graphics g);

	public Widget getStart();

	public Widget getEnd();
}
