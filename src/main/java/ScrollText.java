/*
 * Wraps a string into lines for a fixed text width and shows them in a view of a given height,
 * scrolled by a pixel offset. setText wraps the text and resets the scroll, and scroll moves by
 * three quarters of the view; both recompute which lines paint must draw. Any positive scrollMode
 * adds up and down arrows beside the text, and mode 2 also adds a proportional scrollbar between
 * them. drawWrappedText and drawScrollbar are static helpers that need no instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText {

	private int boxWidth;

	private int boxHeight;

	private int textWidth;

	private int height;

	private int scrollMode;

	private String[] lines;

	private int firstVisible;

	private int lastVisible;

	private int contentHeight;

	private int lineHeight;

	/**
	 * Vertical scroll in pixels, 0 at the top and negative as content moves up; scroll keeps it
	 * between height - contentHeight and 0.
	 */
	private int offset;

	/**
	 * Read once when the class is initialized, so MainCanvas.smallFont must already be set when
	 * this class is first used.
	 */
	private static Font font = MainCanvas.smallFont;

	public ScrollText(int textWidth, int height, int scrollMode, int boxWidth,
			int boxHeight) {
		this.scrollMode = scrollMode;
		this.textWidth = textWidth;
		this.height = height;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
	}

	private boolean canScrollDown() {
		return (this.height - this.offset) < this.contentHeight;
	}

	private boolean canScrollUp() {
		return this.offset < 0;
	}

	private void updateVisibleRange() {
		this.firstVisible = -this.offset / this.lineHeight;
		this.lastVisible = -this.offset / this.lineHeight
				+ this.height / this.lineHeight + 1;

		if (this.lastVisible >= this.lines.length)
			this.lastVisible = this.lines.length - 1;
	}

	public static final void drawScrollbar(Graphics g, int x, int y,
			int width, int height, int total, int position, int visible) {
		g.setColor(0xE1E4E5);
		g.fillRect(x, y, width, height);
		g.setColor(0xB0B0B0);
		g.drawRect(x, y, width, height);

		if (visible < total) {
			// Thumb position and length follow position/total and visible/total; e.g. height 100,
			// total 200, position 50 and visible 100 put a thumb of 50 at 26.
			int thumbY = position * height / total + 1;
			int thumbHeight = visible * height / total;
			g.setColor(0xff);
			g.fillRect(x, y + thumbY, width, thumbHeight);
		}
	}

	private static void drawDownArrow(Graphics g, int x, int y, int color) {
		g.setColor(color);
		g.drawRoundRect(x, y, 12, 12, 4, 4);
		drawTriangle(g, x + 6, y + 10, x + 1, y + 2, x + 10, y + 2);
	}

	/**
	 * Returns the number of lines drawn. Each line runs until the next separator or until one more
	 * character would exceed width, and separators are skipped.
	 */
	public static final int drawWrappedText(Graphics g, int width,
			int x, int y, int lineSpacing, char separator, String text) {
		Font font = g.getFont();
		int lineCount = 0;
		int lineHeight = font.getHeight();
		int start = 0;
		int totalLength = text.length();
		int lineY = y;
		boolean atSeparator = false;
		while (start < totalLength) {
			int length = 0;
			if (text.charAt(start) == separator) {
				start++;
				continue;
			}
			for (int count = 1; start + count <= totalLength; count++) {
				length++;
				if ((start + count < totalLength)
						&& (text.charAt(start + count) == separator)) {
					atSeparator = true;
					break;
				}
				if (font.substringWidth(text, start, count) > width) {
					length--;
					break;
				}
			}
			g.drawSubstring(text, start, length, x,
					lineY, Graphics.TOP | Graphics.LEFT);
			lineY += lineHeight + lineSpacing;
			lineCount++;
			start += length;
			// When exactly one character is left after a line, it is drawn on its own at the next
			// line's position and counted as a line.
			if (start == totalLength - 1) {
				g.drawChar(text.charAt(start), x, lineY,
						Graphics.TOP | Graphics.LEFT);
				lineCount++;
				start++;
			}
			if (atSeparator) {
				start++;
				atSeparator = false;
			}
		}
		return lineCount;
	}

	private static void drawTriangle(Graphics g, int x1, int y1, int x2,
			int y2, int x3, int y3) {
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x2, y2, x3, y3);
		g.drawLine(x3, y3, x1, y1);
	}

	private static void drawUpArrow(Graphics g, int x, int y, int color) {
		g.setColor(color);
		g.drawRoundRect(x, y, 12, 12, 4, 4);
		drawTriangle(g, x + 6, y + 1, x + 1, y + 10, x + 10, y + 10);
	}

	public final int getViewHeight() {
		return this.height;
	}

	public final int getVisibleHeight() {
		if (this.height > this.contentHeight)
			return this.contentHeight;
		return this.height;
	}

	public final void scroll(int action) {
		if (action == Canvas.UP) {
			// Scrolls by three quarters of the view height and stops at the top; e.g. a height of
			// 80 moves 60 pixels.
			this.offset += 3 * (this.height >> 2);
			if (this.offset > 0) {
				this.offset = 0;
			}
			updateVisibleRange();
		} else if ((action == Canvas.DOWN) && (this.contentHeight > this.height)) {
			this.offset -= 3 * (this.height >> 2);
			// Clamps so the last line ends at the view bottom; e.g. with height 80 and
			// contentHeight 150, offset goes to -60, then -120 is raised to -70.
			if (this.contentHeight + this.offset < this.height) {
				this.offset = (this.height - this.contentHeight);
			}
			updateVisibleRange();
		}
	}

	public final void paint(Graphics g, int offsetX, int offsetY) {
		g.setFont(font);
		// The text column is clipped so partly shown lines are cut at the view edges; afterwards
		// the clip widens to the whole box for the arrows.
		g.setClip(offsetX, offsetY, this.boxWidth, this.height);
		for (int i = this.firstVisible; i <= this.lastVisible; i++) {
			g.drawString(this.lines[i], offsetX, offsetY
					+ (i * this.lineHeight) + this.offset, Graphics.TOP
					| Graphics.LEFT);
		}
		g.setClip(0, 0, this.boxWidth, this.boxHeight);
		if (this.scrollMode > 0) {
			// The arrow column starts 5 pixels right of the text and reaches 4 pixels past the
			// view at top and bottom; the scrollbar fills the gap between the two 12-pixel arrows.
			offsetY -= 4;
			int scrollbarHeight = this.height + 8;
			offsetX += this.textWidth + 5;
			if (this.scrollMode == 2) {
				drawScrollbar(g, offsetX, offsetY + 12, 12,
						scrollbarHeight - 24, this.contentHeight, -this.offset,
						this.height);
			}
			// Each arrow uses the darker color only while that direction can still scroll.
			if (canScrollUp()) {
				drawUpArrow(g, offsetX, offsetY, 0x5C4F4F);
			} else {
				drawUpArrow(g, offsetX, offsetY, 0xB0B0B0);
			}
			int arrowY = offsetY + scrollbarHeight - 12;
			if (canScrollDown()) {
				drawDownArrow(g, offsetX, arrowY, 0x5C4F4F);
				return;
			}
			drawDownArrow(g, offsetX, arrowY, 0xB0B0B0);
		}
	}

	/**
	 * Uses the same wrapping rule as drawWrappedText, with '\n' as separator, but collects the
	 * lines instead of drawing them.
	 */
	private static String[] wrapLines(String text, int lineWidth, Font font) {
		Vector split = new Vector();
		int i = 0;
		int strLength = text.length();
		boolean atNewline = false;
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
					atNewline = true;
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
			if (atNewline) {
				i++;
				atNewline = false;
			}
		}
		String[] r = new String[split.size()];
		for (int j = 0; j < r.length; j++) {
			r[j] = ((String) split.elementAt(j));
		}
		return r;
	}

	public final void setText(String text) {
		this.lines = wrapLines(text, this.textWidth, font);
		this.lineHeight = (1 + font.getHeight());
		// lineHeight leaves a one-pixel gap below each line; the last gap is not counted, so
		// contentHeight is -1 when there are no lines.
		this.contentHeight = (this.lines.length * this.lineHeight - 1);
		this.offset = 0;
		updateVisibleRange();
	}
}
