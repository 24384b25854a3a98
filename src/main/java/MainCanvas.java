/*
 * Builds and drives the main screen: loadResources lays out a notice marquee, an icon list and a
 * scrolling text panel, then opens a socket or HTTP request chosen from the Server-URL property
 * and sends the first request. Commands reaching handleCommand become list rows and the notice
 * line. Keys move the selection, scroll the text or send the selected row back, and a repaint
 * thread redraws every 100 ms. The list stays null until loadResources runs, so paint shows a
 * blank screen before then; an error message, once set, covers the list until a key clears it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The main screen: a notice line with the newest server command, the list of
 * commands with their icons, and the selected one's full text.
 */
public final class MainCanvas extends Canvas implements Runnable {

	/**
	 * Set once in the constructor, after switching to full-screen mode, and used for every layout
	 * and painting size.
	 */
	static int screenWidth;

	static int screenHeight;

	static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	static boolean busy3;

	private static final int ICON_SIZE = 16;

	// the line each connection opens with, and the request sent once loaded
	private static final String OPEN_COMMAND = "ENT 1\r";

	private static final String FIRST_REQUEST = "LST 1";

	// network state mark: 0 idle, 1 queued, 2 sending, 4 reply came
	private static final int[] STATE_COLORS = { 0xFFFFFF, 0xFFCC00, 0xFF6600,
			0, 0x00CC00 };

	private volatile Thread thread;

	private Image icons;

	private Marquee marquee;

	ItemList list;

	private ScrollText text;

	private int listTop;

	private int listHeight;

	private int textTop;

	String notice;

	String error;

	/**
	 * Used as an index into STATE_COLORS when painting, so it must stay between 0 and 4.
	 */
	int state;

	NetRequest request;

	public MainCanvas() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	public final void startThread() {
		this.thread = new Thread(this);
		this.thread.start();
	}

	/**
	 * Clearing the thread first lets run leave its loop at its next check; the request is
	 * cancelled afterwards.
	 */
	public final void stopThread() {
		this.thread = null;
		this.request.cancel();
	}

	public final void run() {
		// Only the thread last stored by startThread keeps looping, so a new start or a stop ends
		// any earlier loop.
		while (this.thread == Thread.currentThread()) {
			repaint();
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}
		}
	}

	public final void loadResources() {
		try {
			this.icons = Image.createImage("/icons.png");
		} catch (IOException e) {
			MainMidlet.log("icons.png not found");
		}
		// Layout example for a 240×320 screen and a 14-pixel font: lineHeight is 16, the list
		// starts at 18 and takes half of the remaining 302 pixels (151), and the text panel starts
		// 8 pixels below the list at 177, with a height of 320 - 177 - 6 = 137.
		int lineHeight = smallFont.getHeight() + 2;
		// The marquee is 12 pixels narrower than the screen, leaving room for the 6-pixel state
		// mark painted at screenWidth - 8.
		this.marquee = new Marquee(2, 1, screenWidth - 12, lineHeight);
		this.listTop = lineHeight + 2;
		this.listHeight = (screenHeight - this.listTop) / 2;
		this.textTop = this.listTop + this.listHeight + 8;
		this.text = new ScrollText(screenWidth - 26, screenHeight
				- this.textTop - 6, 2, screenWidth, screenHeight);
		this.text.setText("");
		ItemList items = new ItemList(screenWidth - 4, this.listHeight,
				ICON_SIZE, smallFont);
		items.setPosition(2, this.listTop);
		this.list = items;

		// The application properties come from whichever MIDlet started the program; MainMidlet is
		// tried first.
		MIDlet midlet = MainMidlet.instance;
		if (midlet == null) {
			midlet = GameMidlet.instance;
		}
		NetRequest.okCode = "ACK";
		String url = midlet.getAppProperty("Server-URL");
		if (url.startsWith("socket://")) {
			this.request = new SocketRequest(1, 1, url, OPEN_COMMAND, this);
		} else {
			String gateway = midlet.getAppProperty("Gateway-URL");
			if (gateway != null) {
				HttpPollConnection.gateway = gateway;
			}
			this.request = new HttpPollConnection(url, url.substring(url
					.indexOf('/', "http://".length()) + 1), OPEN_COMMAND, this,
					"true".equals(midlet.getAppProperty("Gateway-Route")));
		}
		this.request.send(new String[] { FIRST_REQUEST });
	}

	/**
	 * Returns text unchanged when it fits; otherwise drops characters from the end until the
	 * prefix plus ".." fits. With 5-pixel characters, a 4-pixel "..", and a width of 20, three
	 * characters stay (15 + 4 = 19). If no prefix fits, the result is ".." alone, which can still
	 * be wider than width.
	 */
	public static final String truncateText(String text, Font font, int width) {
		if (font.stringWidth(text) <= width)
			return text;
		int end = text.length();
		int dotsWidth = font.stringWidth("..");
		while (end > 0 && font.substringWidth(text, 0, end) + dotsWidth > width)
			end--;
		return new StringBuffer().append(text.substring(0, end)).append("..")
				.toString();
	}

	/**
	 * Draws cell index from an image laid out as a grid of width×height cells, counted row by row.
	 * With a 64-pixel-wide image and 16-pixel cells there are 4 columns, so index 5 comes from
	 * column 1, row 1, at (16, 16).
	 */
	public static final void drawFrame(Graphics g, int x, int y, Image image,
			int index, int transform, int width, int height) {
		int columns = image.getWidth() / width;
		g.drawRegion(image, index % columns * width, index / columns * height,
				width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final void showError(int code, int id) {
		String[] messages = NetRequest.errorMessages;
		// 9 (the server closed request 1) has no entry of its own: it is a broken connection
		this.error = messages[code < messages.length ? code : 1];
		// Any code at or past the table's length falls back to entry 1; the message stays on
		// screen until keyPressed clears it.
		this.request.reset();
	}

	public final void handleCommand(String[] command) {
		// Fields are joined with single spaces: {"ABC", "one", "two"} becomes the row "ABC one
		// two".
		StringBuffer label = new StringBuffer().append(command[0]);
		for (int i = 1; i < command.length; i++) {
			label.append(' ').append(command[i]);
		}
		String line = label.toString();
		// Each row gets its own 16×16 icon descriptor, and all of them share the one icons image.
		PackedIcon icon = new PackedIcon();
		icon.image = this.icons;
		icon.setWidth(ICON_SIZE);
		icon.setHeight(ICON_SIZE);
		// Checked before the add, so the text panel is filled only for the first row; later rows
		// leave the text of the current selection in place.
		boolean first = this.list.isEmpty();
		this.list.add(line, icon);
		this.marquee.setText(line, smallFont.stringWidth(line), false);
		// A non-null notice is what lets paint draw the marquee.
		this.notice = line;
		if (first) {
			showSelected();
		}
	}

	private void showSelected() {
		this.text.setText(this.list.getLabel(this.list.getSelectedIndex()));
	}

	protected final void keyPressed(int keyCode) {
		// While an error is shown, any key only dismisses it and has no other effect.
		if (this.error != null) {
			this.error = null;
			return;
		}
		if (this.list == null) {
			return;
		}
		int action = getGameAction(keyCode);
		// After a move, the text panel shows the full label of the newly selected row.
		if (action == UP || action == DOWN) {
			this.list.move(action);
			if (!this.list.isEmpty()) {
				showSelected();
			}
		} else if (action == LEFT) {
			this.text.scroll(UP);
		} else if (action == RIGHT) {
			this.text.scroll(DOWN);
		} else if (action == FIRE && !this.list.isEmpty()) {
			this.request.send(new String[] { this.list
					.getLabel(this.list.getSelectedIndex()) });
		}
	}

	protected final void paint(Graphics g) {
		// The whole screen is cleared first, and nothing else is drawn until loadResources has
		// built the list.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (this.list == null) {
			return;
		}
		g.setFont(smallFont);
		if (this.notice != null) {
			g.setColor(0);
			this.marquee.drawAndAdvance(g);
		}
		g.setColor(STATE_COLORS[this.state]);
		g.fillRect(screenWidth - 8, 3, 6, 6);
		this.list.paint(g);
		g.setColor(0);
		this.text.paint(g, 4, this.textTop);
		// The error box is drawn last, so it covers the upper list area, inset 6 pixels from the
		// sides.
		if (this.error != null) {
			g.setColor(0xFFFFFF);
			g.fillRect(6, this.listTop + 4, screenWidth - 12, this.listHeight - 8);
			g.setColor(0);
			g.drawRect(6, this.listTop + 4, screenWidth - 12, this.listHeight - 8);
			ScrollText.drawWrappedText(g, screenWidth - 20, 10,
					this.listTop + 8, 1, '\n', this.error);
		}
	}
}
