/*
 * Entry point that shows the main canvas, starts its thread and loads its resources, then stops
 * the thread on destroy; static fields expose the instance and display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

	private MainCanvas screen;

	static Display display;

	static MainMidlet instance;

	public MainMidlet() {
		instance = this;
		display = Display.getDisplay(this);
	}

	public static final void log(String msg) {
		System.out.println(msg);
	}

	protected final void destroyApp(boolean unconditional) {
		screen.stopThread();
		notifyDestroyed();
	}

	protected final void pauseApp() {
	}

	protected final void startApp() {
		// The canvas is created only when nothing is shown yet, so resuming after pauseApp keeps
		// the existing screen.
		if (display.getCurrent() == null) {
			screen = new MainCanvas();
			display.setCurrent(screen);
			screen.startThread();
			screen.loadResources();
		}
	}

}
