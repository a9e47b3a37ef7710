package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A popup menu stored as parallel vectors indexed by item position. Every add and lookup relies on
 * ids, enabledFlags, shortcuts, labels and submenus having the same length.
 */
public final class Menu extends Panel 
{
	public static final int BAR_HEIGHT = 15;	

	public static final int DIRECTION_UP = 1;
	public static final int DIRECTION_DOWN = 6;
	public static final int SUBMENU_CLOSE = 2;
	public static final int SUBMENU_OPEN = 5;
	public static final int SELECT = 8;
	
	private AppContext context;
	private StateListener listener;	
	private int selectedIndex = 0;

	// Menu model
	private Vector ids = new Vector();
	/**
	 * An empty string marks an enabled item and null marks a disabled one. Only nullness is ever
	 * tested.
	 */
	private Vector enabledFlags = new Vector();
	private Vector shortcuts = new Vector();
	private Vector labels = new Vector();
	private Vector submenus = new Vector();

	// Layout results for hit-testing and painting
	private Vector layoutItems = new Vector();
	private Menu openSubmenu = null;
	
	private int rowHeight = BAR_HEIGHT;
	private int anchorX = 0;
	private int anchorY = 0;

	public Menu(AppContext context) 
	{
		this.context = context;
	}
	
	/**
	 * An itemId of -1 makes a separator with no label and no shortcut. Items with a submenu never
	 * get a shortcut; that row shows an arrow instead.
	 */
	public final void addItem(int itemId, int labelId, Image icon, char shortcut, Menu submenu) 
	{
		String label = null;
		if( submenu != null ) shortcut = '\0';
		
		if( itemId != -1 ) 
		{		
			label = context.getTextProvider().getIdText(labelId);
		} 
		else shortcut = '\0';
	
		ids.addElement(new Integer(itemId));
		enabledFlags.addElement("");
		shortcuts.addElement(new Character(shortcut));
		labels.addElement(label);
		submenus.addElement(submenu);					
	}
	
	/**
	 * Searches enabled items depth first, with submenus ahead of later siblings. It notifies the
	 * listener for the first shortcut equal to keyCode, so setListener must have been called
	 * first.
	 */
	public final boolean dispatchKey(int keyCode) 
	{
		Menu sub;

		for( int i = 0; i < ids.size(); i++ ) 
		{
			int itemId = ((Integer)ids.elementAt(i)).intValue();
			
			// Check key shortcut
			if( enabledFlags.elementAt(i) != null && itemId != -1 ) 
			{				
				if( (sub = (Menu)submenus.elementAt(i)) != null ) 
				{
					if( sub.dispatchKey(keyCode) ) return true;
				} 
				else if( ((Character)shortcuts.elementAt(i)).charValue() == keyCode ) 
				{
					listener.onStateChanged(this, 0, ids.elementAt(i));
					return true;					
				}				
			}
		}
		
		return false;
	}
	
	/**
	 *	Build the menu rows, then place submenus and the
	 *	menu itself on the visible screen area.
	 */
	public final void layout() 
	{	
		Theme theme = context.getStyle();
		Font font = theme.getFont();
		int inset = theme.getColor(205);
		rowHeight = font.getHeight();		
		
		removeAllChildren();
		setBorder(1, 0);
		padding = 1;
		spacing = 0;
		setShadow(2, theme.getColor(256));
		layoutMode = 1;
		layoutItems.removeAllElements();
		
		int maxLabelWidth = 0;
		int maxShortcutWidth = 0;
		int menuHeight = 2 * getInset();
		
		Panel item;
		Panel labelFrame, labelText, resourceFrame;
		char shortcut;
		String label;
		for( int i = 0; i < ids.size(); i++ ) 
		{			
			item = new Panel();
			item.spacing = 0;
			int itemId = ((Integer)ids.elementAt(i)).intValue();
		
			// Row heights here must match the childY steps below: 0 for disabled rows, 2 for
			// separators and rowHeight otherwise.
			if( enabledFlags.elementAt(i) == null ) 
			{
				item.setHeight(0);
			} 
			else if( itemId == -1 ) 
			{
				item.setBackgroundColor(theme.getColor(256));
				item.setHeight(2);
			} 
			else 
			{				
				item.layoutMode = 2;
				item.setHeight(rowHeight);
					
				labelFrame = new Panel();
				labelFrame.setWidth(1);
				item.addChild(labelFrame);
						
				label = (String)labels.elementAt(i);
				labelText = new TextItem(font, label, 0, theme.getColor(267));				
				labelText.alignment = 2;
				if( labelText.width > maxLabelWidth )
					maxLabelWidth = labelText.width;
				item.addChild(labelText);
				
				item.addChild(new Panel());
				
				resourceFrame = new Panel();
				resourceFrame.spacing = 0;			
				resourceFrame.setSize(rowHeight, rowHeight);
				
				// Any submenu or shortcut row widens the right column to one square rowHeight
				// cell. With neither, the column stays zero wide.
				if( submenus.elementAt(i) != null ) 
				{
					maxShortcutWidth = rowHeight;				
					// paintMenu takes child 3 as this frame when a row has more than four children.
					item.addChild(resourceFrame);
				} 
				else if( (shortcut = ((Character)shortcuts.elementAt(i)).charValue()) != '\0' ) 
				{				
					maxShortcutWidth = rowHeight;
					
					TextItem shortCutText = new TextItem(font, null, 0, theme.getColor(267));				
					shortCutText.setText("" + shortcut);					
					shortCutText.alignment = 3;
					resourceFrame.addChild(shortCutText);
					
					item.addChild(resourceFrame);
				}
				
				item.addChild(labelFrame);
			}
			
			menuHeight += item.height;
			this.addChild(item);
			layoutItems.addElement(item);
		}
				
		// Example: a widest label of 60, a shortcut column of 12 and an inset of 2 give 60 + 12 +
		// 4 + 2 = 78.
		setSize(maxLabelWidth + maxShortcutWidth + 2 * getInset() + 2, menuHeight);				
		super.layout();
				
		int visibleWidth = theme.getColor(200);
		int visibleHeight = theme.getColor(201) - theme.getColor(203);
		// Without an anchor the menu sits flush with the bottom of the visible area; for example,
		// 200 - 80 = 120.
		int yScrollOffset = visibleHeight;			
		yScrollOffset -= height;				
		
		Menu sub;
		int childX = width - 2 * (padding + inset);
		int childY = yScrollOffset;
		int itemId;
		// Each submenu is anchored level with its own row. It is positioned before its layout runs
		// because that layout reads the anchor.
		for( int i = 0; i < submenus.size(); i++ ) 
		{
			if( ((sub = (Menu)submenus.elementAt(i)) != null) && (sub instanceof Menu) ) 
			{
				sub.setAnchor(childX, childY);
				sub.layout();
			}
			
			itemId = ((Integer)ids.elementAt(i)).intValue();			
			if( enabledFlags.elementAt(i) != null )				
				childY += (itemId == -1) ? 2 :  rowHeight;
		}

		// A zero anchor means setAnchor was never called, as for a top-level menu.
		if( anchorX == 0 && anchorY == 0 )
		{
			x = 0;
			y = yScrollOffset;
		}
		else 
		{			
			// Shift back so the menu stays inside the visible area. Example: anchor x 100, width
			// 78 and visible width 160 give an overshoot of 18, so x = 82.
			int xAdjustment = anchorX + width - visibleWidth;
			int yAdjustment = anchorY + height - visibleHeight;
			x = (xAdjustment > 0) ? anchorX - xAdjustment : anchorX;
			y = (yAdjustment > 0) ? anchorY - yAdjustment : anchorY;
		}
	}
	
	/**
	 *	Test whether menu consumes command or not
	 */
	public final boolean handleCommand(int command) 
	{				
		// Unknown commands return false. Navigation and submenu commands return false too. SELECT
		// returns true only when the listener was notified.
		switch(command)
		{		
		case SELECT:
			return activate();
		case DIRECTION_DOWN:
			return selectNext();
		case DIRECTION_UP:
			return selectPrevious();
		case SUBMENU_OPEN:
			return submenu();
		case SUBMENU_CLOSE:
			return back();
		}
		
		return false;
	}
				
	/**
	 * Paints the highlight and the right-column marks, then the child widgets, then the open
	 * submenu last so it covers this menu.
	 */
	public final void paintMenu(Graphics graphics) 
	{
		Rect itemPos;
		Panel iconSlot;

		Theme theme = context.getStyle();
		int inset = padding + borderWidth;
		theme.fillArea(graphics, x + inset, y + inset, this.width - 2 * inset, height - 2 * inset);
		
		for( int i = 0; i < layoutItems.size(); i++ ) 
		{			
			Panel item = (Panel)layoutItems.elementAt(i);
			int itemId = ((Integer)ids.elementAt(i)).intValue();
					
			// Draw menu item background selection
			if( selectedIndex == i ) 
			{
				graphics.setColor(theme.getColor(251));
				graphics.fillRect(item.getAbsoluteX(), item.getAbsoluteY(),	item.width, item.height);
			}
			
			// Draw icon or keyboard shortcut
			if( item.getChildCount() > 4 )
			{
				// Get the icon frame
				iconSlot = item.getChild(3);
                // The frame shrinks by 2 px per side, and by one more for a submenu arrow.
                itemPos = new Rect(iconSlot.getAbsoluteX(), iconSlot.getAbsoluteY(), iconSlot.width, iconSlot.height);

				// Add padding				
				itemPos.inflate(-2, -2);
				
				if( submenus.elementAt(i) != null ) 
				{
					itemPos.inflate(-1, -1);
					AppUtil.drawArrowHead(graphics, itemPos.x, itemPos.y, itemPos.height, 0, 8);
				} 
				else 
				{				
					theme.fillArea(graphics, itemPos.x, itemPos.y, itemPos.width, itemPos.height);
					drawShadow(graphics, itemPos.x, itemPos.y, itemPos.width, itemPos.height, 1, theme.getColor(256));
				}				
			}
		}		
		
		// Draw children and self
		paint(graphics);
		
		if( openSubmenu != null ) 
			openSubmenu.paintMenu(graphics);		
	}
			
	/**
	 * Returns true only when an open submenu activated an item; that submenu is then closed and
	 * its selection reset. A press outside an open submenu closes it, and the same press may then
	 * select a row here but never activates one.
	 */
	public final boolean pointerPressed(int x, int y) 
	{		
		boolean submenuClosed = false;

		// If submenu is open, give it a chance to consume pointer action
		if( openSubmenu != null ) 
		{									
			if( openSubmenu.hitTest(x, y) ) 
			{			
				if( openSubmenu.pointerPressed(x, y) ) 
				{					
					openSubmenu.resetSelection();
					openSubmenu = null;
					return true;
				}
				return false;
			} 
			else 
			{
				openSubmenu.resetSelection();				
				openSubmenu = null;
				submenuClosed = true;
			}
		}
			
		// Find index of menu item that consumed the pointer event
		if( hitTest(x, y) ) 
		{					
			// Row y values are compared relative to this menu's top.
			int relativeY = y - this.y;
			int itemId;
			Panel item;
			
			for( int i = 0; i < layoutItems.size(); i++ ) 
			{							
				item = (Panel)layoutItems.elementAt(i);
				if( relativeY >= item.y && relativeY < item.y + item.height ) 
				{
					// Allow items with IDs, but not separators, to be selected
					itemId = ((Integer)ids.elementAt(i)).intValue();
					if( itemId != -1 )
					{
						// The first tap selects a row and a second tap on the same row activates
						// it. Separators are never selected.
						if( selectedIndex == i ) 
						{
							// Already selected, activate menu
							if( ! submenuClosed )
								return activate();							
						} 
						else 
						{
							// Not selected, select item for cursor activation
							selectedIndex = i;
						}
					}
					
					break;
				}
			}
		}				
		return false;		
	}
	
	/**
	 *	Reset the selection to the first enabled item,
	 *	in this menu and in all of its submenus.
	 */
	public final void resetSelection() 
	{	
		// Starts at index 0 and skips disabled items; separators are not skipped here.
		int i = 0;
		Menu submenu = this;
		
		while( true ) 
		{
			submenu.selectedIndex = i;			
			if( submenu.enabledFlags.elementAt(submenu.selectedIndex) != null ) break;
			i = submenu.selectedIndex + 1;
			submenu = this;
		} 

		// Submenus are reset too, so reopening any level starts at its first enabled item.
		for( i = 0; i < submenus.size(); i++ ) 
		{
			Menu sub = (Menu)submenus.elementAt(i);
			
			if( sub != null )
				sub.resetSelection();				
		}
	}
		
	
	/**
	 *	Enable or disable the item with the given id, searching submenus too
	 */
	public final void setItemEnabled(int itemId, boolean enabled) 
	{
		Menu sub;
		// Only the first matching id in this menu changes. Submenus of earlier items are searched
		// along the way.
		for( int i = 0; i < ids.size(); i++ ) 
		{	
			if( itemId == ((Integer)ids.elementAt(i)).intValue() ) 
			{		
				enabledFlags.setElementAt(enabled ? "" : null, i);
				break;
			} 
			else if( (sub = (Menu)submenus.elementAt(i)) != null ) 
			{
				sub.setItemEnabled(itemId, enabled);
			}
		}
	}
	
	public final void setLabel(int itemId, String label, boolean translate) 
	{				
		// Lookup localized text
		if( label != null && translate )
			label = context.getTextProvider().getText(label);
				
		Menu sub;
		for( int i = 0; i < ids.size(); i++ ) 
		{			
			if( itemId == ((Integer)ids.elementAt(i)).intValue() ) 
			{				
				labels.setElementAt(label, i);
				break;
			} 
			else if( (sub = (Menu)submenus.elementAt(i)) != null ) 
			{
				// Translation happens once at the top level; recursion passes false so the text is
				// not looked up again.
				sub.setLabel(itemId, label, false);
			}
		}
	}
	
	public final void setLabelById(int itemId, int nameId) 
	{		
		// The label comes from a text id and needs no further translation.
		setLabel(itemId, context.getTextProvider().getIdText(nameId), false);
	}
	
	public final void setListener(StateListener p_listener) 
	{
		Menu submenu;
		this.listener =  p_listener;	

		// Submenus share this listener so their activations reach the same handler.
		for( int i = 0; i < submenus.size(); i++ ) 
		{			
			submenu = (Menu)submenus.elementAt(i);
			if( submenu != null ) submenu.setListener(p_listener);
		}	
	}
	
	/*
	 *	Handle go-back: pass it to the open submenu and close that
	 *	submenu when it accepts. Returns true if no submenu was open.
	 */
	private boolean back() 
	{		
		// If submenu is consuming go-back
		if( openSubmenu != null ) 
		{						
			// True from the submenu means it had nothing open itself, so it is closed and its
			// selection reset. Returning false keeps this menu open.
			if( openSubmenu.handleCommand(SUBMENU_CLOSE) ) 
			{					
				openSubmenu.resetSelection();
				openSubmenu = null;				
			}
			return false;
		} 
		else 		
			return true;				
	}
				
	/**
	 *	Check if pointer is inside the menu area
	 */
	private boolean hitTest(int x, int y) 
	{			
		x -= this.x;
		y -= this.y;
		
		return x >= 2 && x < this.width - 4 && y >= 2 && y <= height - 4;
	}
	
	/**
	 *	Move the selection to the next enabled item, wrapping around
	 */
	private boolean selectNext() 
	{				
		if( openSubmenu != null ) 
		{				
			// Command is floated to front of submenu chain
			return openSubmenu.handleCommand(DIRECTION_DOWN);
		} 
		else 
		{									
			// Separators are skipped as well as disabled items.
			do 
			{	
                ++selectedIndex;
				if( selectedIndex >= ids.size() )
					selectedIndex = 0;				
			} 
			while( enabledFlags.elementAt(selectedIndex) == null || ((Integer)ids.elementAt(selectedIndex)).intValue() == -1  );
			return false;
		}
	}

	
	/**
	 *	Id of the selected menu item
	 */
	private int getSelectedId() 
	{
		return ((Integer)ids.elementAt(selectedIndex)).intValue();
	}
	
	/**
	 *	Activate the selected item: notify the listener, or open
	 *	its submenu. Returns true if the listener was notified.
	 */
	private boolean activate() 
	{						
		if( openSubmenu != null ) 
		{						
			// Command is floated to front of submenu chain
			if( openSubmenu.handleCommand(SELECT) ) 
			{
				openSubmenu.resetSelection();
				openSubmenu = null;				
				return true;
			}
		} 
		else 
		{					
			int menuId = getSelectedId();
					
			if( submenus.elementAt(selectedIndex) == null ) 
			{				
				listener.onStateChanged(this, 0, new Integer(menuId));								
				return true;
			} 
			else 
			{				
				openSubmenu = (Menu)submenus.elementAt(selectedIndex);
			}
		}
				
		return false;
	}

	/**
	 *	Move the selection to the previous enabled item, wrapping around
	 */	
	private boolean selectPrevious() 
	{				
		if( openSubmenu != null ) 
		{				
			// Command is floated to front of submenu chain
			return openSubmenu.handleCommand(DIRECTION_UP);			
		} 
		else 
		{							
			do 
			{				
				if( --selectedIndex < 0 )
					selectedIndex = ids.size() - 1;
			} 
			while( enabledFlags.elementAt(selectedIndex) == null || ((Integer)ids.elementAt(selectedIndex)).intValue() == -1 );
			
			return false;
		}
	}
	
	/**
	 *	Open the submenu of the selected item, or pass the
	 *	command on to the submenu that is already open
	 */	
	private boolean submenu() 
	{				        
		if( openSubmenu != null ) 
		{
        	// Command is floated to front of submenu chain
			openSubmenu.handleCommand(SUBMENU_OPEN);
		} 
		else 
		{			
			if( submenus.elementAt(selectedIndex) != null )				
				openSubmenu = (Menu)submenus.elementAt(selectedIndex);
		}
		
		return false;
	}
		
	public final String getFirstLabel()
	{
		// firstElement throws NoSuchElementException on an empty menu. A separator label returns
		// null.
		return (String) labels.firstElement();
	}
	
	public final int getItemCount()
	{
		return ids.size();
	}
	
	public final void activateFirst()
	{
		// Uses the first item's id whether or not it is enabled, and throws on an empty menu.
		listener.onStateChanged(this, 0, ids.firstElement());
	}
	
	/**
	 * The anchor is read by the next layout call.
	 */
	private void setAnchor(int x, int y){
		this.anchorX = x;
		this.anchorY = y;
	}
}
