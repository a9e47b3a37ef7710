package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A widget that can be painted and receive pointer and key input.
 */
public interface Widget {

	void paint(Graphics g);
	boolean isSelectable();
	
	boolean isActive();

	void onKeyPressed(int keyCode, int action);
	void onPointerReleased(int x, int y);

	boolean onKeyRepeated(int action);
}
