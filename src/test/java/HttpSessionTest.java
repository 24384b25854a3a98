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
		Phone.waitUntil("a keep-alive", () -> log.toString().contains("<<< LVE " + route));
		MainMidlet.instance.destroyApp(true);
		Phone.waitUntil("the end", () -> log.toString().contains("<<< END " + route)
				&& log.toString().contains(">>> ACK " + route));
	}
}
