/*
 * Describes one icon drawn from image frames: a base frame, an optional overlay frame placed at an
 * offset, and an optional badge frame at a fixed spot. The setters pack every frame number and
 * size into bit fields of two ints, and draw and the getters read them back with pairs of shifts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图标，坐标与尺寸按位打包存放在两个 int 中
 * 
 */
public final class PackedIcon {

	private int packedLo;

	private int packedHi;

	public Image image;

	public Image overlay;

	public Image badge;

	public int transform;

	public final int getHeight() {
		// packedHi layout from the low bits up: width 0-5, height 6-11, overlay width 12-16,
		// overlay height 17-21, overlay x 22-26, overlay y 27-31.
		return (this.packedHi << 20) >>> 26;
	}

	public final int getWidth() {
		return (this.packedHi << 26) >>> 26;
	}

	public final int getOffsetY() {
		return this.packedHi >>> 27;
	}

	public final void draw(Graphics g, int x, int y) {
		// packedLo holds the base frame in bits 0-9, the overlay frame in 10-19 and the badge
		// frame from bit 20 up.
		MainCanvas.drawFrame(g, x, y, this.image,
				(this.packedLo << 22) >>> 22, this.transform, this.getWidth(),
				this.getHeight());
		if (this.overlay != null) {
			MainCanvas.drawFrame(g, x + ((this.packedHi << 5) >>> 27),
					y + this.getOffsetY(), this.overlay,
					(this.packedLo << 12) >>> 22, 0, (this.packedHi << 15) >>> 27,
					(this.packedHi << 10) >>> 27);
		}

		if (this.badge != null) {
			MainCanvas.drawFrame(g, x + 3, y + 12, this.badge,
					this.packedLo >>> 20, 0, 7, 9);
		}
	}

	public static final int pack(int packed, int value, int shift, int bits) {
		// The mask clears bits shift to shift+bits-1, e.g. shift 6 with bits 6 gives 0xFC0; value
		// is not masked, so it must fit in bits or it spills into the next field.
		return (packed & ~(-1 << (32 - shift - bits) >>> (32 - bits) << shift))
				| (value << shift);
	}

	public final void setHeight(int height) {
		this.packedHi = pack(this.packedHi, height, 6, 6);
	}

	public final void setSubHeight(int subHeight) {
		this.packedHi = pack(this.packedHi, subHeight, 17, 5);
	}

	public final void setFrame(int frame) {
		this.packedLo = pack(this.packedLo, frame, 0, 10);
	}

	public final void setOverlayFrame(int overlayFrame) {
		this.packedLo = pack(this.packedLo, overlayFrame, 10, 10);
	}

	public final void setBadgeFrame(int badgeFrame) {
		this.packedLo = pack(this.packedLo, badgeFrame, 20, 10);
	}

	public final void setWidth(int width) {
		this.packedHi = pack(this.packedHi, width, 0, 6);
	}

	public final void setSubWidth(int subWidth) {
		this.packedHi = pack(this.packedHi, subWidth, 12, 5);
	}

	public final void setOffsetX(int offsetX) {
		this.packedHi = pack(this.packedHi, offsetX, 22, 5);
	}

	public final void setOffsetY(int offsetY) {
		this.packedHi = pack(this.packedHi, offsetY, 27, 5);
	}
}
