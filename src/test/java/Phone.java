/*
 * Lets tests run a MIDlet in headless MicroEmulator and poke at its screen. start writes a
 * temporary JAD with the given connection settings, launches the named MIDlet and returns its
 * MainCanvas once loadResources has built the list. The other helpers send key actions, paint
 * offscreen, poll a condition with a time limit, start a local GameServer, and read the list's
 * rows and other private fields through reflection.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts one of the project's MIDlets in MicroEmulator, as the phone would, and drives its canvas. */
final class Phone {

	/** Starts midlet with the shipped Game.jad, its Server-URL and the gateway lines replaced by settings. */
	static MainCanvas start(String midlet, String settings) throws Exception {
		// Game.jad is read from the working directory; its Server-URL and Gateway- lines are
		// dropped so that settings alone decide the connection.
		StringBuilder jad = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get("Game.jad"))) {
			if (!line.startsWith("Server-URL") && !line.startsWith("Gateway-")) {
				jad.append(line).append('\n');
			}
		}
		File file = File.createTempFile("game", ".jad");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jad.append(settings).toString().getBytes("UTF-8"));
		}
		// Runs with in-memory record stores and the system class loader, which lets the tests
		// reach the MIDlets' static fields directly.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", midlet,
				"--propertiesjad", file.getPath() });
		waitUntil("the canvas is shown", () -> current() instanceof MainCanvas);
		MainCanvas canvas = (MainCanvas) current();
		// A non-null list means loadResources has finished laying out the screen.
		waitUntil("resources are loaded", () -> canvas.list != null);
		return canvas;
	}

	private static Object current() {
		if (MainMidlet.display != null) {
			return MainMidlet.display.getCurrent();
		}
		return GameMidlet.display == null ? null : GameMidlet.display.getCurrent();
	}

	static void press(MainCanvas canvas, int action) {
		// getKeyCode turns the action into a key code, which keyPressed turns back into the same
		// action with getGameAction.
		canvas.keyPressed(canvas.getKeyCode(action));
	}

	static void paint(MainCanvas canvas) {
		canvas.paint(Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight).getGraphics());
	}

	static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 20 seconds, then throws an AssertionError naming what was
		// awaited.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			Thread.sleep(50);
		}
	}

	static int freePort() throws IOException {
		// Binding port 0 lets the system pick a free port; the socket is closed before the number
		// is returned, so the caller can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts the game server's stand-in on free ports; it prints into log. */
	static GameServer standIn(int socketPort, int httpPort, ByteArrayOutputStream log) throws IOException {
		// The stream flushes on every println, so each logged line reaches log at once for
		// waitUntil to see.
		return new GameServer(socketPort, httpPort, new PrintStream(log, true));
	}

	static Vector rows(MainCanvas canvas) {
		try {
			return (Vector) field(canvas.list, "labels");
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int count(MainCanvas canvas, String row) {
		int count = 0;
		// toArray copies the rows first, so rows added by the network thread during the count
		// don't disturb the loop.
		for (Object label : rows(canvas).toArray()) {
			count += row.equals(label) ? 1 : 0;
		}
		return count;
	}

	/** Reads a private field of one of the widgets. */
	static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the object's own class, not at its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
