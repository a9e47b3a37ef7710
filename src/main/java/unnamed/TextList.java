/*
 * Paints a vertical list of text rows inside a panel, shading the selected row, and draws a
 * scrollbar only when the rows overflow the content height. layout must run before paint, because
 * it sets the page size, text origin and baseline that painting reads. Selection moves clamp at
 * the ends, then shift topIndex just enough to keep the selected row visible.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextList extends Panel 
{
	public Vector items;
	public Font font;		
	public int textX;
	public int textY;
	public int baselineY;
	public int drawnRows;
	public int pageSize;
	public int highlightColor;
	public int selectedIndex;
	public int topIndex;
	public int textAlignment;
	
	public TextList(Font font, int rowShade, Vector rows) 
	{
		this.topIndex = 0;		
		this.font = null;
		this.textAlignment = Graphics.LEFT;
		// -1 means no row is selected, so no shade is drawn until setSelected or a move changes
		// it.
		this.selectedIndex = -1;
		
		this.font = font;		
		this.highlightColor = rowShade;
		this.items = rows;		
	}
	
	public final void setSelected(int index) 
	{
		this.selectedIndex = index;
		scrollTo(this.selectedIndex);	
	}
	
	/**
	 *	Move list item selection up
	 */
	public final void selectPrevious() 
	{		
		--selectedIndex;
		if( selectedIndex < 0 )
			selectedIndex = 0;

		scrollTo(selectedIndex);		
	}
	
	/**
	 *	Move list item selection down
	 */
	public final void selectNext() 
	{		
		++selectedIndex;
		// The index is clamped to the last row rather than wrapping. On an empty list this yields
		// -1.
		if( selectedIndex >= items.size() )
			selectedIndex = items.size() - 1;

		scrollTo(selectedIndex);		
	}
	
	private boolean fitsAll() 
	{		
		int margins = padding + borderWidth + spacing;
		int contentHeight = height - 2 * margins;
        int itemHeight = font.getHeight();
				
		// Compares the panel height minus the inset on both sides with one font height per row.
		return contentHeight >= items.size() * itemHeight;
	}
	
	/**
	 *	Scroll so that the given row is visible
	 */
	private void scrollTo(int index) 
	{		
		if( ! fitsAll() ) 
		{
			this.topIndex += scrollOffset(index);
		}
	}
		
	public final void layout() 
	{
		super.layout();
		measureRows();
	}
	
	public final void paint(Graphics g) 
	{
		paintSelf(g);
		paintItems(g);
		paintChildren(g);
	}
	
	private void paintItems(Graphics g) 
	{
		int anchor;
		int scrollBarSpace;
		int yA;
		
		anchor = textAlignment & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		
		int margins = getInset();
		int paintY = y + textY;
		yA = y + baselineY;
		int itemHeight = font.getHeight();
		
		int yB, yH, itemIndex;
		int shadeWidth;		
				
		for( int i = 0; i < drawnRows; i++ ) 
		{
			itemIndex = topIndex + i;

			// Draw row shade
			if( itemIndex == selectedIndex ) 
			{
				g.setColor(highlightColor);
				scrollBarSpace =  ( ! fitsAll()) ? 2 : 0;
				shadeWidth = width - 2 * margins - scrollBarSpace;		
				g.fillRect(x + margins, paintY, shadeWidth, itemHeight);
			}
							
			String text;		
			// Draw text
			if( (text = (String) items.elementAt(itemIndex)) != null )
			{				
				g.setFont(font);
				g.setColor(0);
				g.drawString(text, x + textX, yA,
						anchor | Graphics.BASELINE);
			}
			
			paintY += itemHeight;
			yA += itemHeight;
		}					
		
		// Draw scrollbar		
		if( ! fitsAll() ) 
		{
			yB = height - 2 * margins;
			// The thumb length is the page's share of the track. With pageSize 5, 20 items and a
			// 100-pixel track, yH is 25, and topIndex 4 gives an offset of 20.
			yH = pageSize * yB / items.size();

			int offset = topIndex * yB / items.size();
			// Integer division can leave a one-pixel gap at the end of the track, so the thumb is
			// lengthened by one to close it.
			if( offset + yH + 1 == yB ) ++yH;
			
			g.setColor(0x97c00e);			
			g.fillRect(x + width - margins - 3, y + margins, 3, yB);
			g.setColor(0x506607);
			g.fillRect(x + width - margins - 3, y + margins + offset, 3, yH);
		}		
	}
	
	private void measureRows() 
	{		
		int margins = padding + borderWidth + spacing;
		int contentWidth = width - 2 * margins;
		int contentHeight = height - 2 * margins;		
		// Rows per page come from integer division: a 50-pixel content height with a 12-pixel font
		// gives 4 rows.
		pageSize = contentHeight / font.getHeight();		
		drawnRows = Math.min(items.size(), pageSize);
		
		textX = margins + 1;
		textY = margins;
		// Rows are drawn with BASELINE anchoring, so the baseline sits one font ascent plus a
		// digit offset below the top inset.
		baselineY = margins + AppUtil.getFontAscent(font);
		int digitHeight = AppUtil.measureFontDigitOffset(font.getFace(), font.getStyle(), font.getSize());
		baselineY += digitHeight;
		
		// textX becomes the anchor point: the content centre for HCENTER, the right edge for
		// RIGHT, and otherwise the left inset plus one.
		if( (textAlignment & Graphics.HCENTER) != 0 ) 		
			textX += (contentWidth / 2);		
		else 		
			if( (textAlignment & Graphics.RIGHT) != 0 ) 
				textX += contentWidth;
	}
		
	/**
	 *	Get the number of rows to scroll
	 */
    private int scrollOffset(int dest) 
    {    	    	    
    	if( dest < this.topIndex ) 
    	{
    		return dest - this.topIndex;    		
    	}
    	else if( dest > this.topIndex + this.pageSize - 1 ) 
    	{		
    		// A positive result scrolls down so that dest becomes the last visible row. For
    		// example, topIndex 0, pageSize 4 and dest 6 give 3, and a dest above topIndex gives a
    		// negative result instead.
    		return dest - (this.topIndex + this.pageSize - 1);    		
    	}
    	
    	return 0;
    }    
}
