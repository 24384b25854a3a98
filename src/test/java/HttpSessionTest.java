/*
 * Runs MainMidlet over HTTP with the gateway route on, with both the gateway and the server URL
 * pointing at the local GameServer, and follows one session from opening to END. The server logs
 * each line together with the X-Online-Host header, so route checks that requests carry the game
 * URL in that header. After destroyApp sends END and ACK comes back, the poll worker waits, and
 * reset must end it without sending anything more.
 */
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** MainMidlet over HTTP through the gateway route, pointed at the stand-in on this machine. */
public class HttpSessionTest {

	@Test
	public void theSessionStartsKeepsAliveAndEndsWithEnd() throws Exception {
		int port = Phone.freePort();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		Phone.standIn(Phone.freePort(), port, log);
		String server = "http://127.0.0.1:" + port + "/game";
		MainCanvas canvas = Phone.start("MainMidlet", "Server-URL: " + server + "\nGateway-Route: true\n"
				+ "Gateway-URL: http://127.0.0.1:" + port + "/\n");
		String route = " (http, X-Online-Host: " + server + ")";
		Phone.waitUntil("the session", () -> log.toString().contains(">>> SID 1" + route));
		Phone.waitUntil("the opening answers", () -> Phone.count(canvas, "ENT 1") == 2
				&& Phone.count(canvas, "LST 1") == 1);
		canvas.request.send(new String[] { "IDL" });
		Phone.waitUntil("a line of three characters", () -> Phone.count(canvas, "IDL ") == 1);
		// The server logs LVE but never echoes it, so the keep-alive can only be seen in the log.
		Phone.waitUntil("a keep-alive", () -> log.toString().contains("<<< LVE " + route));
		MainMidlet.instance.destroyApp(true);
		Phone.waitUntil("the end", () -> log.toString().contains("<<< END " + route)
				&& log.toString().contains(">>> ACK " + route));
		Thread poll = canvas.request.worker;
		Phone.waitUntil("the poll thread waits", () -> poll.getState() == Thread.State.WAITING);
		int before = log.size();
		canvas.request.reset();
		poll.join(5000);
		assertFalse("reset ends the waiting poll thread", poll.isAlive());
		assertFalse("without another request", log.toString().substring(before).contains("<<<"));
	}
}
