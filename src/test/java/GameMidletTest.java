import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** GameMidlet, started by its class name, starts the same program as MainMidlet. */
public class GameMidletTest {

	@Test
	public void startsTheSameScreen() throws Exception {
		int port = Phone.freePort();
		Phone.standIn(port, Phone.freePort(), new ByteArrayOutputStream());
		MainCanvas canvas = Phone.start("GameMidlet", "Server-URL: socket://127.0.0.1:" + port + "\n");
		assertSame(canvas, GameMidlet.display.getCurrent());
		Phone.waitUntil("the opening answers", () -> Phone.count(canvas, "LST 1") == 1);
		Phone.paint(canvas);
	}
}
