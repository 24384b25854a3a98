import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** GameMidlet, started by its class name, starts the same program as MainMidlet. */
public class GameMidletTest {

	@Test
	public void startsTheSameScreen() throws Exception {
		MainCanvas canvas = Phone.start("GameMidlet", "");
		assertSame(canvas, GameMidlet.display.getCurrent());
		canvas.handleCommand(new String[] { "ABC", "x" });
		assertEquals("ABC x", canvas.notice);
		Phone.paint(canvas);
	}
}
