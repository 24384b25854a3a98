/*
 * Scrolls one line of text leftwards through a clipped box, one pixel per drawAndAdvance call.
 * Once the text has fully left the box's left edge, it restarts from the right edge.
 */
import javax.microedition.lcdui.Graphics;

public final class Marquee {

	private int clipHeight;

	private int clipWidth;

	private int clipX;

	public int baseY;

	private int textWidth;

	private String text;

	private int scrollX;

	public Marquee(int x, int y, int width, int height) {
		this.clipX = x;
		this.baseY = y;
		this.clipWidth = width;
		this.clipHeight = height;
	}

	public final int getTextEnd() {
		return scrollX + textWidth;
	}

	public final boolean drawAndAdvance(Graphics g) {
		setClipArea(g);
		g.drawString(this.text, this.scrollX, this.baseY, Graphics.TOP
				| Graphics.LEFT);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		this.scrollX--;

		boolean wrapped = true;

		// Wraps when the text's right end passes clipX; e.g. with clipX 10, clip width 100 and
		// text width 50, scrollX -41 gives an end of 9, so scrollX jumps to 110.
		if ((this.scrollX + this.textWidth) < this.clipX) {
			this.scrollX = this.clipX + this.clipWidth;
		} else {
			wrapped = false;
		}

		return wrapped;
	}

	public final void setClipArea(Graphics g) {
		g.setClip(this.clipX, baseY, this.clipWidth, this.clipHeight);
	}

	public final void setText(String text, int textWidth, boolean start) {
		this.text = text;
		this.textWidth = textWidth;
		this.scrollX = (start ? this.clipX : this.clipX + this.clipWidth);
	}
}
