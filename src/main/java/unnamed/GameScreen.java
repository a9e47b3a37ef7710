/*
 * Runs the full-screen game canvas: it builds a root panel with an input row, four item slots and
 * two soft-key labels, then paints theme bars, the current menu widget, an open item, a modal
 * dialog or a transient alert and an animated overlay. Key and pointer input is debounced and then
 * routed by priority: alert first, then the exit request, the prompt state machine, the dialog,
 * the dial-pad item, the open item and finally the menu. Results go to the registered listener as
 * integer event codes. Timers and worker threads close messages, scroll menus, restore the title
 * text and animate the overlay, and all of them share the fields guarded by this object's monitor.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas that manages the panels, dialogs, overlay and input handling.
 */
public final class GameScreen extends Canvas implements StateListener {

	/**
	 * Prompt state started by startPrompt: 0 is idle, 1 waits for the left soft key and 2 waits
	 * for '*'; handleModeKey and pointerPressed move between them.
	 */
	private int menuState = 0;
	public StateListener listener;

	private AppContext host = null;
	private Widget menu = null;
	private Menu activeItem = null;
	private boolean inMenu = false;
	private TextItem inputField = null;
	private Panel inputPanel = null;
	public Image tileImage;
	
	// Animation
	private String currentKey = "";

	// Slots
	private Panel[] slots = new Panel[4];

	//--- Alert state ---
	private Panel rootPanel;

	private HtmlFormRenderer dialog = null;
	private HtmlFormRenderer alert = null;
	/**
	 * Dialog and alert rectangle in canvas coordinates, computed once in buildLayout; pointer
	 * positions are made relative to its x and y before going to the dialog.
	 */
	private Rect layout = new Rect();
	private boolean closed = false;
	private Timer repaintTimer = null;
	private Timer actionTimer = null;
	private Timer delayTimer = null;
	private Timer titleTimer = null;
	private TextItem softKeyLeft;
	private TextItem softKeyRight;
	private int leftLabelId;
	private int rightLabelId;
	private String inputText = "";
	/**
	 * Matched one per key press by checkSecretCode, and secretIndex counts how many have matched
	 * in a row.
	 */
	private char[] secretCode = new char[]{'0','4','3','3','9'};
	private int secretIndex=0;
	private boolean secretUnlocked = false;
	private boolean itemSelected = false;
	/**
	 * Time of the last key press that got past the 50 ms guard in keyPressed, shared by all keys.
	 */
	private long lastKeyTime =  System.currentTimeMillis();

	/**
	 * -1 means showChoice is blocked waiting for an answer; handleDialogKey then stores 2, 3 or 5
	 * and notifies instead of calling the listener.
	 */
	private int alertResult = 5;
	private boolean exitRequested = false;
	
	private AnimatedBar overlay = null;

	/**
	 * Maps an Integer key code to the Long time it was last accepted; keyReleased and hideNotify
	 * remove entries so the same key can be accepted again.
	 */
	private Hashtable keyTimes = new Hashtable();
	private Timer scrollTimer = new Timer();
	private boolean scrolling = false;
	private int scrollKey;

	/**
	 * Each element is a Vector of [String key, Panel item, Integer priority], kept in ascending
	 * priority order by putEntry.
	 */
	private Vector entries = new Vector();

	public GameScreen(AppContext host) {
		this.host = host;

		AppUtil.measureFontDigitOffset(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

		tileImage = AppUtil.createCheckerImage(32, 32, 0xFF808080);

		buildLayout();

		setFullScreenMode(true);
	}

	/**
	 * Inserts or replaces an entry under the given key, ordered by priority.
	 */
	public final void putEntry(String key, Panel item, int priority) {
		int i;
		int pos = 0;
		Vector v;

		// A new key is inserted after every entry with a lower priority, which keeps the list
		// sorted; the last four entries end up in the slots.
		if ((v = findEntry(key)) == null) {
			for (i = 0; i < entries.size(); i++) {
				v = (Vector)entries.elementAt(i);

				// With priorities [1, 3, 5] and a new priority 3, pos becomes 1 after the first
				// element and stays there, so the new entry goes before the existing 3.
				if (priority > ((Integer)v.elementAt(2)).intValue()) {
					pos = i + 1;
				}
			}

			v = new Vector();
			v.addElement(key);
			v.addElement(item);
			v.addElement(new Integer(priority));

			entries.insertElementAt(v, pos);
		} else {
			// For an existing key only the panel is replaced; the priority argument is ignored and
			// the position does not change.
			v.setElementAt(item, 1);
		}

		refreshSlots();
	}

	/**
	 * Animates the entry stored under the given key over eight steps,
	 * 200 ms apart, whenever the item exists.
	 */
	public final void animateEntry(String key) {
		// The worker thread reads this field on every step, so a later call switches the key of an
		// animation that is still running.
		currentKey = key;
		
		Thread t = new Thread() {
			
			public final void run() {
				
				Panel item;
				final int lastStep = 7;

				// Step 0 attaches the item, steps 1 to 6 update it and step 7 detaches it. Because
				// of the sleep after each step, the whole run takes about 1.6 s.
				for (int i = 0; i <= 7; i++){
					

					// The item is looked up again on every step, so an entry removed mid-animation
					// is simply skipped.
					if ((item = findEntryItem(currentKey)) != null){

						if(i == 0){
							item.onAttach();
						} else if (i == lastStep){
							item.onDetach();
						} else {
							item.update();
						}

						repaint();
					}

					try{
						Thread.sleep(200);
					} catch (Exception e){
					}
				}

			}
		};
		
		t.start();
		
	}

	/**
	 * Setting closed makes keyPressed and pointerPressed ignore input from now on. The scroll
	 * timer is not among the timers cancelled here.
	 */
	public final void stopTimers(){
		closed = true;

		if (repaintTimer != null){
			repaintTimer.cancel();
			repaintTimer = null;
		}

		if (actionTimer != null){
			actionTimer.cancel();
			actionTimer = null;
		}

		if (delayTimer != null){
			delayTimer.cancel();
			delayTimer = null;
		}

		if (titleTimer != null){
			titleTimer.cancel();
			titleTimer = null;
		}
	}

	public final void onStateChanged(Object src, int i, Object o) {
		System.err.println("event from alert window: " + o);
	}

	/**
	 * Falls back to 0 when the platform rejects the key code; 0 means no game action, which
	 * startScroll ignores.
	 */
	public final int getGameAction(int key) {
		try{
			return super.getGameAction(key);
		} catch (Exception e){
			return 0;
		}
	}

	public final Panel findEntryItem(String key) {
		Vector v;

		if ((v = findEntry(key)) == null){
			return null;
		} else {
			return (Panel)v.elementAt(1);
		}

	}

	public final Widget getMenu() {
		return this.menu;
	}

	public final synchronized void closeDialog(){

		dialog = null;
		refreshSoftKeys();
		repaint();
	}

	public final void hideNotify() {
		clearKeyTimes();
	}

	public final void requestExit() {
		exitRequested = true;
	}

	public final synchronized void keyPressed(int keyCode) {
		int command = getGameAction(keyCode);
		long now;
		boolean menuIdle;
		boolean menuActive;

		// key code -11 is handled like the right soft key
		keyCode = keyCode == -11 ? host.rightSoftKey : keyCode;

		now = System.currentTimeMillis();

		// Presses closer than 50 ms to the previous one are dropped, whatever the key.
		if ((now - lastKeyTime) < 50){
			return;
		}

		lastKeyTime = now;

		// The same key pressed again within 3 s without a release in between is rejected, although
		// lastKeyTime has already moved forward.
		if (!acceptKey(keyCode, now)) {
			return;
		}

		if (command != 0){
			startScroll(command);
		}

		// A visible alert consumes the key: it is cleared and nothing else sees the press.
		if (alert != null) {
			clearAlert();

			return;
		}

		if (!inMenu && exitRequested && keyCode == host.rightSoftKey) {
			listener.onStateChanged(this, 6, null);
			return;
		}

		// While the overlay repaint timer runs, every key except alert dismissal and the exit key
		// is ignored.
		if (closed || repaintTimer != null){
			return;
		}

		menuIdle = menu != null && menu.isSelectable();
		menuActive = menu != null && menu.isActive();

		try{

			// In prompt states 1 and 2 this shows a message, which sets dialog, so the same key
			// then also reaches handleDialogKey below.
			handleModeKey(keyCode);

			//secret code
			checkSecretCode(keyCode);

			if (dialog != null) {
				handleDialogKey(keyCode, command);

				//forward keys to dialog
			} else if (isDialKey(keyCode) && menuIdle == false && activeItem != null){
				handleItemKey(keyCode);

			} else if (inMenu) {
				// keys forward to the open item
				handleItemFire(keyCode, command);

			} else {
				if (menuActive == false){

					if (keyCode == host.leftSoftKey) {
						activateItem();

					} else if (keyCode == host.rightSoftKey) {
						listener.onStateChanged(this, 0, null);

					} else {
						if (menu != null) {
							menu.onKeyPressed(keyCode, command);
						}						
					}

				} else {
					menu.onKeyPressed(keyCode, command);
				}
			}

			repaint();
		} catch (Exception e){
			e.printStackTrace();
			// Any failure while handling the key is printed and then rethrown as an unchecked
			// exception.
			throw new RuntimeException("kp");
		}
	}

	public final synchronized void keyReleased(int keyCode) {
		int command = getGameAction(keyCode);

		forgetKeyTime(keyCode);
		// Any directional release stops scrolling, not only the release of the direction that
		// started it.
		stopScroll(command);
	}

	public final synchronized void startPrompt() {
		// Shows message 1004 and closes it after 2 s; while menuState is not 0, the reset task
		// also relabels the left soft key with text 1003.
		if (menuState == 0) {
			menuState = 1;
			showMessageById(1004, 0, 0);
			scheduleReset(2000);
		}
	}

	public final synchronized void paint(Graphics g) {

		int menuMainH;
		int statBarY;
		int statBarH;
		int screenW;
		Theme theme;

		try{
			theme = host.getStyle();
			statBarY = theme.getColor(202);
			statBarH = theme.getColor(204);
			menuMainH = theme.getColor(201);
			screenW = theme.getColor(200);

			// A repaint clipped to exactly 12 pixels of height is treated as an overlay-only
			// repaint and skips the rest of the scene.
			if (g.getClipHeight() == 12) {

				overlay.paint(g);

				return;

			} else {

				//UI backgrounds
				theme.drawBar(g, 1);
				theme.drawBar(g, 0);
				theme.drawBar(g, 2);
				
				rootPanel.paint(g);
				
				if (menu != null || dialog != null){

					// Menu and tile background are drawn in a coordinate system starting at
					// statBarY; the clip is afterwards set to the full panel, not to the caller's
					// original clip.
					g.setClip(0, statBarY, screenW, statBarH);
					g.translate(0, statBarY);

					if (menu != null){
						menu.paint(g);
					}

					if (dialog != null || alert != null){

						// With a 240-wide area and 32-pixel tiles, columns start at 0, 32, ...,
						// 224, so the last tile overhangs and is cut by the clip.
						for (int i = 0; i < menuMainH; i += 32) {
							for (int j = 0; j < screenW; j += 32) {
								g.drawImage(tileImage, j, i, Graphics.TOP
										| Graphics.LEFT);
							}
						}
					}
					g.translate(0, -statBarY);
					g.setClip(0, 0, screenW, menuMainH);
				}

				if (inMenu){
					activeItem.paintMenu(g);
				}

				if (alert != null) {
					drawDialog(g, theme, alert);
				} else if (dialog != null) {
					drawDialog(g, theme, dialog);
				}

				if (overlay != null){
					overlay.paint(g);
				}

			}
		} catch(Exception e){
			throw new RuntimeException("p");
		}
	}

	public final void pointerDragged(int arg0, int arg1) {
	}

	public final synchronized void pointerPressed(int x, int y) {

		// Same input block as in keyPressed: closed screen or running overlay timer.
		if (closed || repaintTimer != null){
			return;
		}

		Theme theme = host.getStyle();

		switch (menuState) {

		case 1:

			// In prompt state 1 a tap on the left soft key cancels the prompt with message 1005.
			if (rootPanel.findChildAt(x, y) == softKeyLeft) {
				showMessageById(1005, 0, 0);
				menuState = 0;
				scheduleReset(2000);

				repaint();
			}

			break;

		default:

			if (dialog != null) {
				if (rootPanel.findChildAt(x, y) == softKeyLeft) {
					// Dialog soft-key taps send 2 or 3 straight to the listener; other taps go to
					// the dialog relative to the dialog rectangle.
					listener.onStateChanged(this, 2, null);
				} else if (rootPanel.findChildAt(x, y) == softKeyRight) {
					listener.onStateChanged(this, 3, null);
				} else {
					dialog.onPointerReleased(x - layout.x, y - layout.y);
				}

			} else if (inMenu) {
				int command = 0;
				if (rootPanel.findChildAt(x, y) == softKeyLeft){
					command = Menu.SELECT;
				} else if (rootPanel.findChildAt(x, y) == softKeyRight){
					command = Menu.SUBMENU_CLOSE;
				}

				// Soft-key taps become SELECT or SUBMENU_CLOSE; if the command is not consumed,
				// the raw position is tried, and either success leaves item mode.
				if (activeItem.handleCommand(command) || activeItem.pointerPressed(x, y)){
					inMenu = false;
					refreshSoftKeys();
				}

			} else if (rootPanel.findChildAt(x, y) == softKeyLeft) {
				// As the left soft key does.
				activateItem();

			} else if (rootPanel.findChildAt(x, y) == softKeyRight) {
				listener
				.onStateChanged(this, 0, null);
			} else {
				if (menu != null) {
					// Menu coordinates start below the input panel, whose height is theme value
					// 202.
					int my = theme.getColor(202);
					menu.onPointerReleased(x, y - my);
				}
			}
			repaint();
			break;

		}

	}

	public final void pointerReleased(int x, int y) {
	}

	/**
	 * Removes all entries stored under the given key.
	 */
	public final void removeEntry(String key) {
		Vector entry;

		for (int i = 0; i < entries.size(); i++){
			entry = (Vector)entries.elementAt(i);

			if (key.equals(entry.elementAt(0))){
				// Stepping i back keeps the loop from skipping the element that moved into the
				// removed slot.
				entries.removeElementAt(i--);
			}
		}

		refreshSlots();
	}

	public final boolean isSecretUnlocked() {
		return secretUnlocked;
	}

	public final synchronized void showMessageById(int msgId, int leftLabelId,int rightLabelId) {
		showDialog(host.getTextProvider().getIdText(msgId), leftLabelId, rightLabelId);
	}

	/**
	 * Updates button labels and the message text before showing the dialog window.
	 */
	public final synchronized void showDialog(String msg, int leftLabelId, int rightLabelId) {

		Localizer td = host.getTextProvider();

		softKeyLeft.setText(td.getIdText(leftLabelId));
		softKeyRight.setText(td.getIdText(rightLabelId));
		rootPanel.layout();

		InfoContainer mb = new InfoContainer();

		mb.addText("<html align=center><p>" + msg + "</p></html>");

		dialog = new HtmlFormRenderer(host, mb, this, layout.width, layout.height, true, true, true, false, null, null);

		inMenu = false;

		repaint();
	}

	public final int showChoiceById(int textId, int leftLabelId, int rightLabelId) {
		return showChoice(host.getTextProvider().getIdText(textId), leftLabelId, rightLabelId);
	}

	public final int showChoice(String text, int leftLabelId, int rightLabelId) {
		// Blocks the calling thread until handleDialogKey answers. keyPressed needs this monitor,
		// which wait releases, so the call has to come from a thread other than the one delivering
		// key events. It returns 2 for the left soft key, 3 for the right and 5 otherwise.
		alertResult = -1;
		showDialog(text, leftLabelId, rightLabelId);

		synchronized(this){
			try{
				// wait releases the monitor, so the synchronized key handler can set alertResult
				// and notify. An answer given before the wait is not waited for.
				while (alertResult == -1) {
					wait();
				}
			} catch (Exception e){
			}
		}

		closeDialog();

		if (alertResult == -1){
			// A wait interrupted without an answer is reported as 5.
			alertResult = 5;
		}

		return alertResult;
	}

	public final synchronized void setSoftKeyLabels(int left,int right) {
		this.leftLabelId = left;
		this.rightLabelId = right;

		refreshSoftKeys();
		repaint();
	}

	/**
	 * Registers the sink that receives user-generated UI actions.
	 */
	public final void setListener(StateListener l) {
		this.listener = l;
	}

	/**
	 * Sets the current item and refreshes the soft-key labels.
	 */
	public final synchronized void setActiveItem(Menu item) {
		activeItem = item;
		// With exactly one choice the item counts as selected: the listener hears event 10 at
		// once, the left label shows that choice and the left soft key runs it directly.
		itemSelected = item != null && item.getItemCount() == 1;

		if (itemSelected){
			listener.onStateChanged(this, 10, item);
		}

		refreshSoftKeys();
	}

	public final void showHintById(int textId) {
		showTransientMessage(host.getTextProvider().getIdText(textId));
	}

	public final void showTransientMessage(String msg){

		InfoContainer mb = new InfoContainer();
		mb.addText("<html align=center><p>" + msg + "</p></html>");
		// Unlike showDialog, this leaves the soft-key labels alone; any accepted key or the 5 s
		// timer clears it, and a newer message restarts the timer.
		alert = new HtmlFormRenderer(host, mb, this, layout.width, layout.height, true, true, true, false, null, null);
		repaint();

		scheduleClose(5000);
	}

	public final synchronized void setMenu(Widget win) {
		menu = win;
		// A new menu also cancels a pending exit request and leaves item mode.
		exitRequested = false;
		inMenu = false;
		repaint();
	}

	public final synchronized void setInputText(String text) {
		if (inputField != null) {
			// inputText is the lasting text that setInputTextTemporarily restores after its 2 s
			// delay.
			inputText = text;
			inputField.setText(text);
			repaint();
		}
	}

	public final synchronized void setInputTextTemporarily(String text) {
		if (inputField != null) {
			inputField.setText(text);
			
			// Only the latest text is restored; an earlier pending restore is cancelled.
			if (titleTimer != null) {
				titleTimer.cancel();
			}
			titleTimer = new Timer();
			titleTimer.schedule(new TimerTask() {
				
				public final void run() {
					inputField.setText(inputText);
					
					repaint();
				}
			}, 2000L);
		}
	}
	
	public final void setTitle(String text) {
		setInputTextTemporarily(text);
	}

	/**
	 * Displays or hides the overlay animation drawn above the scene.
	 */
	public final synchronized void setOverlayVisible(boolean show) {
		
		if (show) {
			Theme theme = host.getStyle();
			
			// Puts the overlay strip 12 pixels above the soft-key bar: panel height minus soft-key
			// height minus 12.
			int y = theme.getColor(201) - theme.getColor(203) - 12; 
			
			// Each call with show true replaces the overlay, but the repaint timer is created only
			// once.
			overlay = new AnimatedBar(0, y,
					theme.getColor(200), theme.getColor(268), 
					
					theme.getColor(269), theme.getColor(270),
					theme.getColor(271), theme.getColor(272),
					theme.getColor(273));
			
			if (repaintTimer == null){
				repaintTimer = new Timer();
				
				// first repaint after one second, then every 75 ms
				repaintTimer.schedule(new TimerTask() {
					
					public final void run() {
						try{
							
							// When update reports true, only the overlay strip is repainted;
							// otherwise the whole canvas is.
							if (overlay.update()) {
								repaint(0, overlay.y, overlay.width, overlay.height);
							} else {
								repaint();
							}
							
						} catch (Exception e){
						}
					}
				}, 1000L, 75L);
				
			}

		} else if (repaintTimer != null) {
			repaintTimer.cancel();
			repaintTimer = null;
			// The shrink animation advances every 75 ms until expand returns true, then drops the
			// overlay. Key input is already unblocked because repaintTimer is null. An overlay shown
			// again meanwhile ends it.
			final AnimatedBar shrinking = overlay;
			Thread t = new Thread() {
				
				public final void run() {
					while (overlay == shrinking && shrinking != null) {
						try {
							Thread.sleep(75L);
						} catch (Exception e) {}

						synchronized (GameScreen.this) {
							if (overlay == shrinking && shrinking.expand()) {
								overlay = null;
							}
						}
						
						repaint();
						
					}
				}
			};
			t.start();

		}
	}

	/**
	 * Detects whether the platform uses the small-screen layout variant.
	 */
	public final boolean isSmallScreen() {
		Font f = Font.getDefaultFont();
		int h = f.getHeight();
		int w = getWidth();
		int hh = getHeight();
		// The shorter screen side is measured in half font heights.
		int min = w < hh ? w : hh;
		// A 176x208 screen with a 16-pixel font gives 352 / 16 = 22, not small; 128x160 with a
		// 14-pixel font gives 256 / 14 = 18, small.
		int mmin = min * 2 / h;
		
		if (mmin < 19) {
			return true;

		} else {
			return false;
		}

	}

	/**
	 * Simple digit capture for the unlock code sequence. The key still goes on to its handler.
	 */
	private boolean checkSecretCode(int keyCode) {
		// The key code is truncated to a char, so codes outside the char range can wrap onto a
		// digit.
		if ((char) keyCode == secretCode[secretIndex]) {
			secretIndex++;
			
			if (secretIndex >= secretCode.length) {
				secretIndex = 0;
				secretUnlocked = true;
				System.out.println("secret unlocked");
			}
			
			return true;
		}
		
		// Any other key starts the sequence again.
		secretIndex = (char) keyCode == secretCode[0] ? 1 : 0;
		return false;
	}
	
	private void drawDialog(Graphics g, Theme theme, HtmlFormRenderer renderer) {

		// The frame is drawn one pixel outside the filled area, and a 2-pixel shadow follows it.
		theme.fillArea(g, layout.x, layout.y, layout.width, layout.height);

		g.setColor(0);
		g.drawRect(layout.x - 1, layout.y - 1, layout.width + 1, layout.height + 1);
		Panel.drawShadow(g, layout.x - 1, layout.y - 1, layout.width + 2, layout.height + 2, 2, 0xFF808080); 
		
		
		// The renderer paints in its own coordinates with the dialog's top-left corner as origin.
		g.translate(layout.x, layout.y);
		renderer.paint(g);
		g.translate(-layout.x, -layout.y);
		
		
				
	}

	private Vector findEntry(String key) {
		Vector v;
		String key2;

		for (int i = 0; i < entries.size(); i++){
			v = (Vector)entries.elementAt(i);
			key2 = (String)v.elementAt(0);

			if (key2.equals(key)){
				return v;
			}

		}

		return null;
	}

	private void clearAlert(){

		if (alert != null){
			alert = null;
			repaint();
		}

	}

	//--- Sets up the layout ---
	private void buildLayout(){

		int panelW;
		int menuLayoutH;

		Theme theme = host.getStyle();
		panelW = theme.getColor(200);
		menuLayoutH = theme.getColor(201);

		rootPanel = new Panel();

		rootPanel.layoutMode = 1;

		rootPanel.setWidth(panelW);
		rootPanel.setHeight(menuLayoutH);
		rootPanel.spacing = 0;
		rootPanel.padding = 0;

		inputPanel = buildInputPanel();
		rootPanel.addChild(inputPanel);

		// spacer between the input panel and the soft keys
		rootPanel.addChild(new Panel());
		Panel softKeys = buildSoftKeys();
		rootPanel.addChild(softKeys);

		rootPanel.layout();

		// On a 240x320 area: width = 3*240/4 = 180, height = 3*180/4 = 135, x = (240-180)/2 = 30,
		// y = (320-135)/2 = 92.
		layout.width =  3 * Math.min(menuLayoutH, panelW) / 4;
		layout.height = 3 * layout.width / 4;

		layout.x = (panelW - layout.width) / 2;
		layout.y = (menuLayoutH - layout.height) / 2;
	}

	private Panel buildSoftKeys(){
		Theme theme = host.getStyle();
		Panel sk = new Panel();
		int space = theme.getColor(205);
		sk.setHeight(theme.getColor(203));

		sk.layoutMode = 2;
		sk.spacing = space;

		softKeyLeft = new TextItem(theme.getFont(), null, 1, theme.getColor(266));
		softKeyLeft.alignment = 2;

		sk.addChild(softKeyLeft);

		// spacer between the soft keys
		sk.addChild(new Panel());
		
		softKeyRight= new TextItem(theme.getFont(), null, 1, theme.getColor(266));
		softKeyRight.alignment = 2;

		sk.addChild(softKeyRight);

		// Both labels already exist here, since refreshSoftKeys writes to them.
		refreshSoftKeys();

		return sk;
	}

	private Panel buildInputPanel(){
		Theme theme = host.getStyle(); 
		int panelHeight = theme.getColor(202);
		int space = theme.getColor(205);

		Panel input = new Panel();
		input.setHeight(panelHeight);
		input.spacing = space;

		Panel chatPanel = new Panel();
		chatPanel.spacing = 0;
		chatPanel.alignment = 4;
		chatPanel.layoutMode = 2;

		// The extra icon cell is added only when the host has started, taking one twelfth of the
		// panel width.
		if (host.started){
			Panel chatIcon = new Panel();
			chatIcon.setWidth(theme.getColor(200) / 12);
			chatPanel.addChild(chatIcon);
		}

		inputField = new TextItem(theme.getFont(), inputText, 1, theme.getColor(265));

		chatPanel.addChild(inputField);
		input.addChild(chatPanel);

		Panel placePanel = new Panel();
		placePanel.spacing = 0;
		placePanel.alignment = 8;
		placePanel.layoutMode = 2;

		// Slots are squares filling the row height minus spacing on both sides: height 40 with
		// spacing 4 gives 32.
		int actionBt = panelHeight - space * 2;
		int i;
		
		// spacer before the slots
		placePanel.addChild(new Panel());
		
		for (i = 0; i < slots.length; i++) {
			slots[i] = new Panel();
			slots[i].spacing = 0;
			slots[i].setSize(actionBt, actionBt);
			placePanel.addChild(slots[i]);
		}
		
		input.addChild(placePanel);

		return input;

	}

	private static boolean isDialKey(int key){
		return (key >= '0' && key <= '9') || key == '*' || key == '#';
	}

	/**
	 * Removes all remembered key press times.
	 */
	private void clearKeyTimes() {
		this.keyTimes.clear();
	}

	/**
	 * Removes the recorded timestamp for the supplied key code if present.
	 */
	private void forgetKeyTime(int key) {
		keyTimes.remove(new Integer(key));
	}

	/**
	 * Returns false when the same key was processed within the guard window.
	 */
	private boolean acceptKey(int key, long t) {
		final Integer KEY = new Integer(key);
		final Long TIME = new Long(t);

		// Acceptance means no earlier time is recorded, or the new time is more than 3000 ms past
		// the stored one; accepted times are stored for the next check.
		Long t2 = (Long)keyTimes.get(KEY);

		if (t2 != null && TIME <= t2.longValue() + 3000L) {
			return false;
		}

		keyTimes.put(KEY, TIME);
		return true;
	}

	/**
	 * Handles alert dialog navigation and forwards the selection event.
	 */
	private void handleDialogKey(int keyCode, int command) {
		// While showChoice waits, the answer is stored and the waiting thread is woken; otherwise
		// the same codes go to the listener.
		if (keyCode == host.leftSoftKey) {

			if (this.alertResult == -1){
				alertResult = 2;

				this.notify();

			} else {
				listener.onStateChanged(this, 2, null);
			}

		} else if (keyCode == host.rightSoftKey) {

			if (this.alertResult == -1){
				alertResult = 3;

				this.notify();

			} else {
				listener.onStateChanged(this, 3, null);
			}

		} else {

			if (alertResult == -1){
				alertResult = 5;
				this.notify();

			} else {
				// Non-soft keys outside a pending choice report 5 and are also forwarded to the
				// dialog for navigation.
				listener.onStateChanged(this, 5, null);
				dialog.onKeyPressed(keyCode, command);
			}

		}

	}

	/**
	 * Routes dial-pad input to the current item.
	 */
	private void handleItemKey(int keyCode) {
		// Event 10 is sent before the key is applied; a true result from dispatchKey leaves item
		// mode.
		listener.onStateChanged(this, 10, activeItem);

		if (activeItem.dispatchKey(keyCode)){
			inMenu = false;
			refreshSoftKeys();
		}
	}

	/**
	 * Expands or executes the single item contained in the current choice.
	 */
	private void activateItem() {
		if (activeItem != null){
			// A single-choice item runs its first entry directly; otherwise the item is opened for
			// selection and item mode starts.
			if (itemSelected){
				activeItem.activateFirst();
			} else {
				listener.onStateChanged(this, 10, activeItem);

				if (activeItem instanceof Menu){
					((Menu)activeItem).layout();
				}

				inMenu = true;
				activeItem.resetSelection();
				refreshSoftKeys();
			}

		} else {
			// With no current item the left soft key reports event 1.
			listener.onStateChanged(this, 1, null);
		}
	}

	/**
	 * Handles the key steps of the prompt started by startPrompt.
	 */
	private void handleModeKey(int keyCode) {
		switch (menuState) {
		case 1:{

			// State 1: the left soft key advances to state 2 with message 1006; any other key
			// repeats message 1007 with left label 1003.
			if (keyCode != host.leftSoftKey) {
				showMessageById(1007, 1003, 0);
			} else {

				showMessageById(1006, 0, 0);
				menuState = 2;
			}
			scheduleReset(2000);
			repaint();
			return;
		}
		case 2: {

			// State 2: '*' ends the prompt with message 1005; any other key returns to state 1.
			if (keyCode == '*'){
				showMessageById(1005, 0, 0);
				menuState = 0;
			} else {
				showMessageById(1007,
						1003, 0);
				menuState = 1;
			}
			scheduleReset(2000);
			repaint();
			return;

		}
		}
	}

	/**
	 * Maps the soft keys to item commands while an item is open.
	 */
	private void handleItemFire(int keyCode, int command) {
		// Soft keys override the game action with SELECT or SUBMENU_CLOSE; other keys pass their
		// game action through.
		if (keyCode == host.leftSoftKey) {
			command = Menu.SELECT;
		} else if (keyCode == host.rightSoftKey) {
			command = Menu.SUBMENU_CLOSE;
		}
		if (activeItem.handleCommand(command)){
			inMenu = false;
			refreshSoftKeys();
		}
	}

	/**
	 * Advances the menu scroll and repaints when the event was consumed.
	 */
	private synchronized void advanceScroll(){
		// Runs on the scroll timer thread, so it takes the monitor and rechecks state that may
		// have changed since the key was pressed.
		if (menu == null || inMenu || repaintTimer != null)
		return;

		if (menu
				.onKeyRepeated(scrollKey)){
			repaint();
		}

	}

	/**
	 * Starts scroll repetition for directional inputs when not already active.
	 */
	private void startScroll(int command) {
		if (scrolling) {
			return;
		}

		switch (command) {
		case Canvas.LEFT:
		case Canvas.UP:
		case Canvas.RIGHT:
		case Canvas.DOWN:
			scrollKey = command;
			scrolling = true;
			scrollTimer = new Timer();
			// The first repeat comes 500 ms after the press, then one every 100 ms until
			// stopScroll.
			scrollTimer.schedule(new TimerTask() {

				public final void run() {
					advanceScroll();
				}
			}, 500L, 100L);
			break;
		}
	}

	/**
	 * Cancels an ongoing scroll timer once the triggering key is released.
	 */
	private void stopScroll(int command) {
		if (scrolling) {
			switch (command) {
			case Canvas.LEFT:
			case Canvas.UP:
			case Canvas.RIGHT:
			case Canvas.DOWN:
				scrollTimer.cancel();
				scrolling = false;
				break;
			}
		}
	}

	/**
	 * Closes the dialog after the given delay and, while the prompt is
	 * active, restores its soft-key labels.
	 */
	private void scheduleReset(int delayMs) {
		// Only one reset is pending at a time; a newer request replaces the earlier delay.
		if (actionTimer != null) {
			actionTimer.cancel();
		}
		actionTimer = new Timer();
		actionTimer.schedule(new TimerTask() {

			public final void run() {
				closeDialog();
				// closeDialog has just written the normal labels, so while the prompt is active
				// they are overwritten with label 1003 and an empty right label.
				if (menuState != 0) {
					Localizer td = host.getTextProvider();
					softKeyLeft.setText(td.getIdText(1003));
					softKeyRight.setText("");
					rootPanel.layout();
				}
				repaint();
			}
		}, delayMs);
	}

	private void scheduleClose(int delayMs){

		// A new close request cancels the earlier one, so the alert stays for the full delay after
		// the latest message.
		if (delayTimer != null){
			delayTimer.cancel();
		}

		delayTimer = new Timer();

		delayTimer.schedule(new TimerTask() {

			public final void run() {

				clearAlert();

			}
		}, delayMs);

	}

	/**
	 * Updates soft-key captions based on the current modal context.
	 */
	private void refreshSoftKeys() {
		Localizer td = host.getTextProvider();
		// Item mode shows labels 1000 and 1001; otherwise the left label comes from the current
		// item or from leftLabelId.
		if (inMenu) {
			softKeyLeft.setText(td.getIdText(1000));
			softKeyRight.setText(td.getIdText(1001));
		} else {
			if (activeItem != null) {
				softKeyLeft.setText(itemSelected ? activeItem.getFirstLabel() : td.getIdText(1002));
			} else {
				softKeyLeft.setText(td.getIdText(leftLabelId));
			}
			softKeyRight.setText(td.getIdText(rightLabelId));
		}
		rootPanel.layout();
	}

	/**
	 * Fills the four slots with the last entries.
	 */
	private void refreshSlots() {
		int i, j;
		Panel slot;
		Vector v;

		// Slots are filled from the right with the highest-priority entries: with two entries,
		// slots 2 and 3 hold entries 0 and 1, and slots 0 and 1 stay empty.
		for (i = slots.length - 1, j = entries.size() - 1; i >= 0; i--, j--){
			slots[i].removeAllChildren();

			if (j >= 0){
				v = (Vector)entries.elementAt(j);
				slot = (Panel)v.elementAt(1);

				slots[i].addChild(slot);
			}

		}

		inputPanel.layout();
		repaint();
	}

}
