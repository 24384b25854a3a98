/*
 * Starts MainMidlet once against a local GameServer over a socket and checks how server commands
 * and keys drive the shared screen. Then it checks truncateText, ItemList, ScrollText and Marquee
 * on their own. The canvas and its rows carry over between the screen tests, so each test measures
 * counts and positions relative to the rows already there rather than assuming an empty list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MainMidlet started in MicroEmulator against the game server's stand-in over a socket; then the
 * rules of the widgets its screen is built from.
 */
public class MainMidletTest {

	private static MainCanvas canvas;

	@BeforeClass
	public static void startMidlet() throws Exception {
		int port = Phone.freePort();
		Phone.standIn(port, Phone.freePort(), new ByteArrayOutputStream());
		canvas = Phone.start("MainMidlet", "Server-URL: socket://127.0.0.1:" + port + "\n");
	}

	@Test
	public void overASocketTheOpeningAnswersBecomeRowsAndFireIsEchoed() throws Exception {
		Phone.waitUntil("the opening answers", () -> Phone.count(canvas, "ENT 1") > 0 && Phone.count(canvas, "LST 1") > 0);
		canvas.handleCommand(new String[] { "FIR", "a", "b" });
		// The new row is last, so moving down to the end selects it.
		while (canvas.list.getSelectedIndex() < rows() - 1) {
			Phone.press(canvas, Canvas.DOWN);
		}
		Phone.press(canvas, Canvas.FIRE);
		// The row appears once from handleCommand and once more when the server echoes the FIRE
		// send, hence the count of 2.
		Phone.waitUntil("the echo", () -> Phone.count(canvas, "FIR a b") == 2);
		canvas.request.send(new String[] { "IDL" });
		// A three-character command comes back as a row with a trailing space.
		Phone.waitUntil("a line of three characters", () -> Phone.count(canvas, "IDL ") == 1);
	}

	@Test
	public void commandsBecomeRowsWithIconsAndTheNoticeLine() throws Exception {
		int before = rows();
		canvas.handleCommand(new String[] { "ABC", "one", "two" });
		canvas.handleCommand(new String[] { "XYZ", "three" });
		assertEquals(before + 2, rows());
		assertEquals("ABC one two", canvas.list.getLabel(before));
		assertEquals("XYZ three", canvas.notice);
		// The icons live in a private Vector parallel to the labels, so the new row's icon sits at
		// the same index as its label.
		PackedIcon icon = (PackedIcon) ((Vector) Phone.field(canvas.list, "values")).elementAt(before);
		assertNotNull(icon.image);
		Phone.paint(canvas);
	}

	@Test
	public void keysMoveTheSelectionAndScrollItsText() throws Exception {
		while (rows() < 3) {
			canvas.handleCommand(new String[] { "ROW", String.valueOf(rows()) });
		}
		// The long TXT row is added last; once it is selected, it wraps to more than three lines,
		// which gives the text room to scroll.
		canvas.handleCommand(new String[] { "TXT", repeat("long text ", 40) });
		while (canvas.list.getSelectedIndex() < rows() - 1) {
			Phone.press(canvas, Canvas.DOWN);
		}
		ScrollText text = (ScrollText) Phone.field(canvas, "text");
		assertTrue(((String[]) Phone.field(text, "lines")).length > 3);
		Phone.press(canvas, Canvas.RIGHT);
		// RIGHT scrolls down, moving the text up, so the offset turns negative; LEFT brings it
		// back to 0.
		assertTrue((Integer) Phone.field(text, "offset") < 0);
		Phone.press(canvas, Canvas.LEFT);
		assertEquals(0, Phone.field(text, "offset"));
		Phone.press(canvas, Canvas.UP);
		// UP selects the previous row, a short label that fits on one line.
		assertEquals(rows() - 2, canvas.list.getSelectedIndex());
		assertEquals(1, ((String[]) Phone.field(text, "lines")).length);
		Phone.paint(canvas);
	}

	@Test
	public void truncatedLabelsFitTheirWidth() {
		Font font = MainCanvas.smallFont;
		assertEquals("short", MainCanvas.truncateText("short", font, 200));
		String cut = MainCanvas.truncateText(repeat("wide ", 20), font, 60);
		assertTrue(cut.endsWith(".."));
		assertTrue(font.stringWidth(cut) <= 60);
	}

	@Test
	public void itemListSelectionStaysInRangeAndScrollsIntoView() throws Exception {
		ItemList items = new ItemList(100, 40, 16, MainCanvas.smallFont);
		// On an empty list, a move leaves the selection at 0.
		items.move(Canvas.DOWN);
		assertEquals(0, items.getSelectedIndex());
		for (int i = 0; i < 4; i++) {
			items.add("row " + i, null);
		}
		items.move(Canvas.UP);
		assertEquals(0, items.getSelectedIndex());
		for (int i = 0; i < 5; i++) {
			items.move(Canvas.DOWN);
		}
		// Five presses of DOWN stop at the last of four rows. The top row follows the selection to
		// 2, and moving back up to row 1 pulls it to 1.
		assertEquals(3, items.getSelectedIndex());
		assertEquals(2, Phone.field(items, "topIndex"));
		items.move(Canvas.UP);
		items.move(Canvas.UP);
		assertEquals(1, items.getSelectedIndex());
		assertEquals(1, Phone.field(items, "topIndex"));
		// Removing every row but the first leaves both the selection and the top row at 0.
		items.removeAt(3);
		items.removeAt(2);
		items.removeAt(1);
		assertEquals(0, items.getSelectedIndex());
		assertEquals(0, Phone.field(items, "topIndex"));
	}

	@Test
	public void scrollTextWrapsToItsWidthAndScrollsWithinItsContent() throws Exception {
		ScrollText text = new ScrollText(60, 30, 2, 100, 100);
		text.setText("first line\n" + repeat("more words ", 10));
		String[] lines = (String[]) Phone.field(text, "lines");
		assertEquals("first line", lines[0]);
		for (String line : lines) {
			assertTrue(line, MainCanvas.smallFont.stringWidth(line) <= 60);
		}
		text.scroll(Canvas.UP);
		assertEquals(0, Phone.field(text, "offset"));
		for (int i = 0; i < 20; i++) {
			text.scroll(Canvas.DOWN);
		}
		// Scrolling down stops where the last line's bottom meets the box's bottom. With 5 lines
		// and a 12-pixel font, lineHeight is 13 and the content is 64 pixels high, so the offset
		// ends at 30 - 64 = -34.
		int lineHeight = MainCanvas.smallFont.getHeight() + 1;
		assertEquals(30 - (lines.length * lineHeight - 1), Phone.field(text, "offset"));
		text.paint(Image.createImage(100, 100).getGraphics(), 0, 0);
	}

	@Test
	public void marqueeStartsAgainAtTheRightOnceTheTextHasPassed() {
		// With the box at x 10 and 50 wide, the text starts at the left edge and ends at 30.
		// Twenty frames bring that end to 10, and the text then restarts at the right edge, 60,
		// ending at 60 + 20 = 80.
		Marquee marquee = new Marquee(10, 0, 50, 12);
		marquee.setText("abc", 20, true);
		assertEquals(30, marquee.getTextEnd());
		int frames = 0;
		while (!marquee.drawAndAdvance(Image.createImage(100, 20).getGraphics())) {
			frames++;
		}
		assertEquals(20, frames);
		assertEquals(80, marquee.getTextEnd());
	}

	/**
	 * Reads ItemList's private labels Vector through Phone.
	 */
	private static int rows() {
		return Phone.rows(canvas).size();
	}

	static String repeat(String text, int times) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < times; i++) {
			out.append(text);
		}
		return out.toString();
	}
}
