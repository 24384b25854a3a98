/*
 * Starts MainMidlet against a port with no listener and checks that the connection error shows and
 * that the next key only dismisses it. Then a security manager refuses the socket, which must
 * produce message 7. Once that is lifted, FIRE on a selected row connects again and is echoed,
 * while the opening LST 1 dropped by the error never returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.SocketPermission;
import java.security.Permission;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * MainMidlet with no server listening, then with its connection refused: the error shows until a
 * key, and FIRE connects again.
 */
public class NoServerTest {

	@Test
	public void theErrorShowsAndALaterFireConnectsAgain() throws Exception {
		int port = Phone.freePort();
		MainCanvas canvas = Phone.start("MainMidlet", "Server-URL: socket://127.0.0.1:" + port + "\n");
		Phone.waitUntil("the error", () -> canvas.error != null);
		assertTrue(Arrays.asList(NetRequest.errorMessages).contains(canvas.error));
		Phone.paint(canvas);
		canvas.handleCommand(new String[] { "ABC", "x" });
		canvas.handleCommand(new String[] { "DEF", "y" });
		// The DOWN only clears the error, so the selection stays on row 0.
		Phone.press(canvas, Canvas.DOWN);
		assertNull(canvas.error);
		assertEquals(0, canvas.list.getSelectedIndex());

		canvas.showError(9, 1);
		assertEquals(NetRequest.errorMessages[1], canvas.error);
		Phone.press(canvas, Canvas.UP);

		Phone.standIn(port, Phone.freePort(), new ByteArrayOutputStream());
		// Refusing any socket permission for this port makes the connection attempt fail as a
		// refusal.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
				if (permission instanceof SocketPermission && permission.getName().endsWith(":" + port)) {
					throw new SecurityException("the user refused the connection");
				}
			}
		});
		Phone.press(canvas, Canvas.FIRE);
		Phone.waitUntil("the refusal", () -> NetRequest.errorMessages[7].equals(canvas.error));
		System.setSecurityManager(null);
		// UP dismisses the refusal, DOWN then selects DEF y, and FIRE sends it over a new
		// connection.
		Phone.press(canvas, Canvas.UP);
		Phone.press(canvas, Canvas.DOWN);
		Phone.press(canvas, Canvas.FIRE);
		Phone.waitUntil("the echo", () -> Phone.count(canvas, "DEF y") == 2 && Phone.count(canvas, "ENT 1") == 1);
		assertEquals("the error dropped the queued opening request", 0, Phone.count(canvas, "LST 1"));
	}
}
