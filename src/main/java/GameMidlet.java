/*
 * Entry point of the MIDlet: startApp builds, shows and starts the main canvas and loads its
 * resources only while nothing is displayed, and destroyApp stops that canvas's thread. Static
 * fields expose the instance and display to other classes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

	private MainCanvas	screen;

	static Display		display;

	static GameMidlet	instance;

	public GameMidlet() {
		instance = this;
		display = Display.getDisplay(this);
	}

	public static final void log(String value) {
		System.out.println(value);
	}

	protected final void destroyApp(boolean unconditional) {
		screen.stopThread();
		notifyDestroyed();
	}

	protected final void pauseApp() {
	}

	protected final void startApp() {
		if (display.getCurrent() == null) {
			screen = new MainCanvas();
			display.setCurrent(screen);
			screen.startThread();
			screen.loadResources();
		}
	}
}
