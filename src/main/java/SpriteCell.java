/*
 * Draws a base frame, an optional sub-image frame and an optional fixed 12 by 12 mark frame, with
 * all sizes, offsets and frame indices packed into two ints by packBits and read back by shifts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteCell {

	public Image	baseImage;

	public Image	subImage;

	public Image	markImage;

	/**
	 * frameBits holds base, sub and mark frames in 10 bits each from bit 0; attrBits holds width
	 * and height in 6 bits each, then sub-width, sub-height, sub-offset X and sub-offset Y in 5
	 * bits each.
	 */
	private int		frameBits;

	public int		angle;

	private int		attrBits;

	public final int getHeight() {
		return (attrBits << 20) >>> 26;
	}

	public final int getWidth() {
		return (attrBits << 26) >>> 26;
	}

	public final int getSubOffsetY() {
		return attrBits >>> 27;
	}

	public final void draw(Graphics g, int x, int y) {
		MainCanvas.drawFrame(g, x, y, baseImage,
				(frameBits << 22) >>> 22, angle, getWidth(), getHeight());
		if (subImage != null) {
			MainCanvas.drawFrame(g, x + ((attrBits << 5) >>> 27), y
					+ getSubOffsetY(), subImage, (frameBits << 12) >>> 22, 0,
					(attrBits << 15) >>> 27, (attrBits << 10) >>> 27);
		}
		if (markImage != null) {
			MainCanvas.drawFrame(g, x + 3, y + 18, markImage,
					frameBits >>> 20, 0, 12, 12);
		}
	}

	public static final int packBits(int target, int value, int shift, int width) {
		// Shift 6 with width 6 gives mask 0xFC0; value is not masked, so it must fit in width bits
		// or it spills into the next field.
		int field = ((~0 << (32 - shift - width)) >>> (32 - width)) << shift;
		return (target & ~field) | (value << shift);
	}

	public final void setSubOffsetY(int value) {
		attrBits = packBits(attrBits, value, 27, 5);
	}

	public final void setSubOffsetX(int value) {
		attrBits = packBits(attrBits, value, 22, 5);
	}

	public final void setSubHeight(int value) {
		attrBits = packBits(attrBits, value, 17, 5);
	}

	public final void setSubWidth(int value) {
		attrBits = packBits(attrBits, value, 12, 5);
	}

	public final void setHeight(int value) {
		attrBits = packBits(attrBits, value, 6, 6);
	}

	public final void setWidth(int value) {
		attrBits = packBits(attrBits, value, 0, 6);
	}

	public final void setBaseFrame(int value) {
		frameBits = packBits(frameBits, value, 0, 10);
	}

	public final void setSubFrame(int value) {
		frameBits = packBits(frameBits, value, 10, 10);
	}

	public final void setMarkFrame(int value) {
		frameBits = packBits(frameBits, value, 20, 10);
	}
}
