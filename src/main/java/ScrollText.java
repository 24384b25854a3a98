import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText {

	private int boxWidth;

	private int boxHeight;

	private int marginX;

	private int height;

	private int scrollMode;

	private String[] lines;

	private int firstVisible;

	private int lastVisible;

	private int contentHeight;

	private int lineHeight;

	private int offset;

	private static Font font = MainCanvas.smallFont;

	public ScrollText(int spacing, int height, int scroll, int width,
			int maxRange) {
		this.scrollMode = scroll;
		this.marginX = spacing;
		this.height = height;
		this.boxWidth = width;
		this.boxHeight = maxRange;
	}

	private boolean atBottom() {
		if ((this.height - this.offset) < this.contentHeight)
			return true;
		return false;
	}

	private boolean atTop() {
		if (this.offset < 0)
			return true;
		return false;
	}

	private void updateVisibleRange() {
		this.firstVisible = -this.offset / this.lineHeight;
		this.lastVisible = -this.offset / this.lineHeight
				+ this.height / this.lineHeight + 1;

		if (this.lastVisible >= this.lines.length)
			this.lastVisible = this.lines.length - 1;
	}

	public static final void drawScrollbar(Graphics g, int targetX, int y,
			int width, int height, int spacing, int paddingX, int align) {
		g.setColor(0xE1E4E5);
		g.fillRect(targetX, y, width, height);
		g.setColor(0xB0B0B0);
		g.drawRect(targetX, y, width, height);

		if (align < spacing) {
			int drawY = paddingX * height / spacing + 1;
			int drawHeight = align * height / spacing;
			g.setColor(0xff);
			g.fillRect(targetX, y + drawY, width, drawHeight);
		}
	}

	private static void drawUpArrow(Graphics g, int targetX, int y, int color) {
		g.setColor(color);
		int size = 12;
		g.drawRoundRect(targetX, y, size, size, 4, 4);
		int pivotX = targetX + 6;
		int pivotY = y + 10;
		int halfX = targetX + 1;
		int halfY = y + 2;
		int bottomX = targetX + 10;
		int bottomY = y + 2;
		drawTriangle(g, pivotX, pivotY, halfX, halfY, bottomX, bottomY);
	}

	public static final int drawWrappedText(Graphics g, int width,
			int targetX, int y, int offset, char separator, String wrapped) {
		Font font = g.getFont();
		int line = 0;
		int lineHeight = font.getHeight();
		int lastSeparator = 0;
		int totalLength = wrapped.length();
		int startY = y;
		boolean atStart = false;
		while (lastSeparator < totalLength) {
			int wrappedIndex = 0;
			if (wrapped.charAt(lastSeparator) == separator) {
				lastSeparator++;
				continue;
			}
			for (int remaining = 1; lastSeparator + remaining <= totalLength; remaining++) {
				wrappedIndex++;
				if ((lastSeparator + remaining < totalLength)
						&& (wrapped.charAt(lastSeparator + remaining) == separator)) {
					atStart = true;
					break;
				}
				if (font.substringWidth(wrapped, lastSeparator, remaining) > width) {
					wrappedIndex--;
					break;
				}
			}
			g.drawSubstring(wrapped, lastSeparator, wrappedIndex, targetX,
					startY, Graphics.TOP | Graphics.LEFT);
			startY += lineHeight + offset;
			line++;
			lastSeparator += wrappedIndex;
			if (lastSeparator == totalLength - 1) {
				g.drawChar(wrapped.charAt(lastSeparator), targetX, startY,
						Graphics.TOP | Graphics.LEFT);
				line++;
				lastSeparator++;
			}
			if (atStart == true) {
				lastSeparator++;
				atStart = false;
			}
		}
		return line;
	}

	private static void drawTriangle(Graphics g, int x1, int y1, int x2,
			int y2, int x3, int y3) {
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x2, y2, x3, y3);
		g.drawLine(x3, y3, x1, y1);
	}

	private static void drawDownArrow(Graphics g, int targetX, int y, int color) {
		g.setColor(color);
		int size = 12;
		g.drawRoundRect(targetX, y, size, size, 4, 4);
		int pivotX = targetX + 6;
		int pivotY = y + 1;
		int halfX = targetX + 1;
		int halfY = y + 10;
		int bottomX = targetX + 10;
		int bottomY = y + 10;
		drawTriangle(g, pivotX, pivotY, halfX, halfY, bottomX, bottomY);
	}

	public final int getViewHeight() {
		return this.height;
	}

	public final int getVisibleHeight() {
		if (this.height > this.contentHeight)
			return this.contentHeight;
		return this.height;
	}

	public final void scroll(int keyCode) {
		if (keyCode == Canvas.UP) {
			this.offset += 3 * (this.height >> 2);
			if (this.offset > 0) {
				this.offset = 0;
			}
			updateVisibleRange();
		} else if ((keyCode == Canvas.DOWN) && (this.contentHeight > this.height)) {
			this.offset -= 3 * (this.height >> 2);
			if (this.contentHeight + this.offset < this.height) {
				this.offset = (this.height - this.contentHeight);
			}
			updateVisibleRange();
			return;
		}
	}

	public final void paint(Graphics g, int offsetX, int offsetY) {
		g.setFont(font);
		g.setClip(offsetX, offsetY, this.boxWidth, this.height);
		for (int i = this.firstVisible; i <= this.lastVisible; i++) {
			g.drawString(this.lines[i], offsetX, offsetY
					+ (i * this.lineHeight) + this.offset, Graphics.TOP
					| Graphics.LEFT);
		}
		g.setClip(0, 0, this.boxWidth, this.boxHeight);
		if (this.scrollMode > 0) {
			offsetY -= 4;
			int scrollbarHeight = this.height + 8;
			offsetX += this.marginX + 5;
			if (this.scrollMode == 2) {
				drawScrollbar(g, offsetX, offsetY + 12, 12,
						scrollbarHeight - 24, this.contentHeight, -this.offset,
						this.height);
			}
			if (atTop()) {
				drawDownArrow(g, offsetX, offsetY, 0x5C4F4F);
			} else {
				drawDownArrow(g, offsetX, offsetY, 0xB0B0B0);
			}
			int arrowY = offsetY + scrollbarHeight - 12;
			if (atBottom()) {
				drawUpArrow(g, offsetX, arrowY, 0x5C4F4F);
				return;
			}
			drawUpArrow(g, offsetX, arrowY, 0xB0B0B0);
		}
	}

	private static String[] wrapLines(String text, int lineWidth, Font font) {
		Vector split = new Vector();
		int i = 0;
		int strLength = text.length();
		boolean isNeedWrap = false;
		while (i < strLength) {
			int lineLen = 0;
			if (text.charAt(i) == '\n') {
				i++;
				continue;
			}
			int nextIndex = 1;
			while (i + nextIndex <= strLength) {
				lineLen++;
				if ((i + nextIndex < strLength)
						&& (text.charAt(i + nextIndex) == '\n')) {
					isNeedWrap = true;
					break;
				}
				if (font.substringWidth(text, i, nextIndex) > lineWidth)
				{
					lineLen--;
					break;
				}
				nextIndex++;
			}
			split.addElement(text.substring(i, i + lineLen));
			i += lineLen;
			if (i == strLength - 1) {
				split.addElement(text.substring(i));
				i++;
			}
			if (isNeedWrap == true) {
				i++;
				isNeedWrap = false;
			}
		}
		String[] r = new String[split.size()];
		for (int j = 0; j < r.length; j++) {
			r[j] = ((String) split.elementAt(j));
		}
		return r;
	}

	public final void setText(String text) {
		this.lines = wrapLines(text, this.marginX, font);
		this.lineHeight = (1 + font.getHeight());
		this.contentHeight = (this.lines.length * this.lineHeight - 1);
		this.offset = 0;
		updateVisibleRange();
	}
}
