/*
 * Shows one child panel at a time: each update call moves to the next child and wraps to 0 after
 * the last. Attaching or detaching resets the index to 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Carousel extends Panel  {

	private int index = 0;

	public Carousel(Vector children) {
		for (int i = 0; i < children.size(); i++) {
			addChild((Panel)children.elementAt(i));
		}
	}

	public final void onAttach() {
		index = 0;
	}

	public final boolean update() {
		index++;
		if (index >= getChildCount()) {
			index = 0;
		}
		return false;
	}

	public final void onDetach() {
		index = 0;
	}

	public final void layout() {}

	public final void paint(Graphics g) {
		// Draw current child.
		g.translate(x, y);
		// Children are painted relative to this panel's origin, so the translate must be undone
		// afterward.
		getChild(index).paint(g);
		g.translate(-x, -y);
	}

}
