/*
 * Draws a scrollable single-selection list inside a fixed rectangle, with a label and an optional
 * icon on each row. Labels and values sit in two parallel vectors that add, removeAt and clear
 * change together, so one index addresses both. move shifts the selection by one row and moves the
 * first shown row (topIndex) just enough to keep the selection on screen. paint then draws only
 * the rows from topIndex, with a highlight behind the selected label and a scrollbar when the rows
 * overflow.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList {

	private int height;

	private int width;

	private Vector labels;

	private Vector values;

	private int left;

	private int top;

	/**
	 * Fixed row height in pixels; visibleRows is the list height divided by it, e.g. a 100-pixel
	 * list shows 5 rows.
	 */
	private int rowHeight = 20;

	private int selectedIndex; // 被选中项

	private int topIndex;

	private int iconSpace;

	private int visibleRows;

	private Font font;

	public ItemList(int width, int height, int iconSpace, Font font) {
		this.labels = new Vector();
		this.width = width;
		this.height = height;
		this.iconSpace = iconSpace;
		this.font = font;
		this.visibleRows = height / this.rowHeight;
		this.values = new Vector();
	}

	public final void add(String text, Object value) {
		this.labels.addElement(text);
		this.values.addElement(value);
	}

	public final void clear() {
		this.labels.removeAllElements();
		this.values.removeAllElements();
		this.selectedIndex = 0;
		this.topIndex = 0;
	}

	public final void removeAt(int index) {
		this.labels.removeElementAt(index);
		this.values.removeElementAt(index);
		// After the last row is removed, the selection would point past the end, so it steps back
		// one; it becomes -1 when the list empties.
		if (this.selectedIndex == this.labels.size())
			this.selectedIndex--;
		// topIndex steps back only when it points past the new end and is not already 0.
		if (this.topIndex > 0 && this.topIndex == this.labels.size())
			this.topIndex--;
	}

	public final void paint(Graphics g) {
		int iconX;
		int textLeft;
		int visibleCount;
		// Half the font height, subtracted from a row's middle to centre its label vertically.
		int halfFontHeight = this.font.getHeight() >> 1;
		g.setColor(0xFFFFFF);
		g.fillRect(this.left, this.top, this.width, this.height);
		if (!this.labels.isEmpty()) {
			iconX = this.left + (this.iconSpace >> 1);
			textLeft = this.left + this.iconSpace + 3;
			// Rows drawn are those from topIndex to the end, capped at visibleRows.
			visibleCount = this.labels.size() - this.topIndex;
			if (visibleCount > this.visibleRows)
				visibleCount = this.visibleRows;
			for (int i = 0; i < visibleCount; i++) {
				int index = this.topIndex + i;
				Object value = this.values.elementAt(index);
				String text = (String) this.labels.elementAt(index);
				// The text gets the width minus iconSpace minus 7 pixels: 3 before the text and 4
				// kept for the scrollbar column.
				text = MainCanvas.truncateText(text, this.font, this.left
						+ this.width - textLeft - 4);
				// spaceUsed stays 0 when the row holds neither an Image nor a PackedIcon, so the
				// highlight then starts 3 pixels from the left edge.
				int spaceUsed = 0;
				if (value != null) {
					int rowTop = this.top + i * this.rowHeight;
					if (value instanceof Image) {
						Image img = (Image) value;
						spaceUsed = img.getWidth();
						g.drawImage(img, iconX, rowTop + (this.rowHeight >> 1),
								Graphics.HCENTER | Graphics.VCENTER);
					} else if (value instanceof PackedIcon) {
						PackedIcon icon = (PackedIcon) value;
						spaceUsed = icon.getWidth();
						icon.draw(g, iconX - (icon.getWidth() >> 1), rowTop
								+ (this.rowHeight >> 1)
								- (icon.getHeight() >> 1));
					}
				}

				// Here selectedIndex - topIndex equals i, so the highlight covers this row; it is
				// as wide as the truncated text plus 5.
				if (index == this.selectedIndex) {
					g.setColor(0x97DCFF);
					g.fillRoundRect(this.left + spaceUsed + 3, this.top
							+ this.rowHeight
							* (this.selectedIndex - this.topIndex), this.font
							.stringWidth(text) + 5, this.rowHeight, 10, 10);
				}
				g.setColor(0);
				g.drawString(text, textLeft, this.top + i * this.rowHeight
						+ (this.rowHeight >> 1) - halfFontHeight, Graphics.TOP
						| Graphics.LEFT);
			}
		}

		g.setColor(0x7BC2);
		g.drawRoundRect(this.left, this.top, this.width, this.height, 6, 6);

		int barX = this.left + this.width - 4;
		int thumbHeight;
		if (!this.labels.isEmpty()
				&& (this.labels.size() > this.visibleRows)) {
			// The thumb gets an equal share of the height per item, e.g. 100 pixels over 7 items
			// gives 14.
			thumbHeight = this.height / this.labels.size();
		} else {
			thumbHeight = this.height;
		}

		// No scrollbar is drawn when every item fits.
		if (thumbHeight == this.height) {
			return;
		}
		g.drawRect(barX, this.top, 3, this.height);
		// The last item pins the thumb to the bottom edge, because integer division would leave a
		// gap: with 7 items of 14 pixels, index 6 would start at 84 and end at 98, not 100.
		if (this.selectedIndex == this.labels.size() - 1) {
			g.fillRect(barX, this.top + this.height - thumbHeight, 3,
					thumbHeight);
		} else {
			g.fillRect(barX, this.top + thumbHeight * this.selectedIndex, 3,
					thumbHeight);
		}
	}

	public final int getSelectedIndex() {
		return this.selectedIndex;
	}

	public final String getLabel(int index) {
		return (String) this.labels.elementAt(index);
	}

	public final boolean isEmpty() {
		return this.labels.isEmpty();
	}

	public final void move(int action) {
		// Moving up from the first shown row scrolls the view one row up; at index 0 nothing
		// changes.
		if (action == Canvas.UP) {
			if (this.selectedIndex <= 0) {
				return;
			} else if (this.selectedIndex == this.topIndex)
				this.topIndex--;
			this.selectedIndex--;
		} else if (action == Canvas.DOWN) {
			if (this.selectedIndex >= this.labels.size() - 1) {
				return;
			}
			this.selectedIndex++;
			// Scrolls down one row when the selection would land just below the last shown row.
			if (this.selectedIndex - this.topIndex == this.visibleRows) {
				this.topIndex++;
			}
		}
	}

	public final void setValue(int index, Object value) {
		this.values.setElementAt(value, index);
	}

	public final void setPosition(int x, int y) {
		this.left = x;
		this.top = y;
		this.visibleRows = this.height / this.rowHeight;
	}
}
