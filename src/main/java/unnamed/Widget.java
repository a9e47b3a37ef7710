package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A widget that can be painted and receive pointer and key input.
 */
public interface Widget {

	void paint(Graphics g);
	boolean isSelectable();
	
	boolean isActive();

	void onPointerPressed(int x, int y);
	void onPointerReleased(int x, int y);

	boolean onKeyPressed(int keyCode);
}
