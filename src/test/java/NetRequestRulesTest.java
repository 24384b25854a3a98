/*
 * Checks the sending rules of NetRequest, with a MainMidlet canvas connected over HTTP to a local
 * GameServer as the listener. The rules covered are duplicate suppression, which lines mark the
 * request as queued, the order of the answers to a GAM line, and the retry limit on non-200
 * answers. The setup waits for the three opening rows so that later list changes come only from
 * these tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The sending rules of the requests, with MainMidlet over HTTP to the stand-in as their listener. */
public class NetRequestRulesTest {

	private static MainCanvas canvas;

	private static String server;

	@BeforeClass
	public static void startMidlet() throws Exception {
		int port = Phone.freePort();
		Phone.standIn(Phone.freePort(), port, new ByteArrayOutputStream());
		server = "http://127.0.0.1:" + port + "/";
		canvas = Phone.start("MainMidlet", "Server-URL: " + server + "\n");
		Phone.waitUntil("the opening answers", () -> Phone.rows(canvas).size() == 3);
	}

	@Test
	public void aRepeatedLineWithinASecondIsDropped() {
		// Port 1 is never contacted, because idle makes send only queue.
		SocketRequest request = idle(new SocketRequest(1, 2, "socket://127.0.0.1:1", "ENT 1\r", canvas));
		assertTrue(request.send(new String[] { "ABC", "x" }));
		// A line identical to the last one within a second returns false and is not queued;
		// changing one argument is enough to pass.
		assertFalse(request.send(new String[] { "ABC", "x" }));
		assertTrue(request.send(new String[] { "ABC", "y" }));
		assertEquals(2, request.queue.size());
	}

	@Test
	public void aChatLineDoesNotMarkARequestQueued() {
		HttpPollConnection request = idle(new HttpPollConnection(server, "", "ENT 1\r", canvas, false));
		request.send(new String[] { "CHT 1", "hello" });
		// State 1 is the queued mark in STATE_COLORS; a chat line leaves it unchanged, and a move
		// line sets it.
		assertNotEquals(1, canvas.state);
		request.send(new String[] { "MOV 1", "up" });
		assertEquals(1, canvas.state);
	}

	@Test
	public void aGamLineInModeZeroGoesAloneWithoutTheCommand() throws Exception {
		// Clearing the list first makes the two answers rows 0 and 1.
		canvas.list.clear();
		new HttpPollConnection(server, "", "ENT 1\r", canvas, false).send(new String[] { "GAM 1" });
		Phone.waitUntil("the answers", () -> Phone.rows(canvas).size() == 2);
		assertEquals("GAM 1", canvas.list.getLabel(0));
		assertEquals("ENT 1", canvas.list.getLabel(1));
	}

	@Test
	public void aNon200AnswerIsResentAndAfterMoreThanFiveGivesCode8() throws Exception {
		AtomicInteger answers = new AtomicInteger();
		HttpServer refusing = HttpServer.create(new InetSocketAddress(0), 0);
		refusing.createContext("/", exchange -> {
			answers.incrementAndGet();
			// Every answer is a 202 with no body, so each try counts as a failure.
			exchange.sendResponseHeaders(202, -1);
			exchange.close();
		});
		refusing.start();
		String url = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/";
		HttpPollConnection request = new HttpPollConnection(url, "", "ENT 1\r", canvas, false);
		request.send(new String[] { "ABC 1" });
		Phone.waitUntil("six tries", () -> answers.get() == 6);
		// The pause confirms that no seventh try follows the six; the next send then reports code
		// 8.
		Thread.sleep(1500);
		assertEquals(6, answers.get());
		request.send(new String[] { "ABC 2" });
		Phone.waitUntil("code 8", () -> NetRequest.errorMessages[8].equals(canvas.error));
		refusing.stop(0);
	}

	/** A request whose worker is taken to be running, so that send only queues. */
	private static <T extends NetRequest> T idle(T request) {
		// With worker set to the caller's thread, send sees a running worker, so it only queues
		// and opens no connection.
		request.worker = Thread.currentThread();
		return request;
	}
}
