/*
 * Stand-in for the game server, not the real one: it speaks the client's protocol and answers
 * from what it receives. Every line but LVE and END goes back to its sender as it came, END is
 * answered with the OK code, a socket client gets the OK code once a second, and an HTTP message
 * with no &SID= opens a session. It prints each line it receives and sends.
 *
 * Run with the JDK alone: java stubs/GameServer.java <socket port> <http port>
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GameServer {

	/** the reply code for "OK", the client's NetRequest.okCode */
	static final String OK = "ACK";

	private final PrintStream log;

	private int sessions;

	public GameServer(int socketPort, int httpPort, PrintStream log) throws IOException {
		this.log = log;
		final ServerSocket server = new ServerSocket(socketPort);
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						serve(server.accept());
					}
				} catch (IOException e) {
					GameServer.this.log.println("socket server: " + e);
				}
			}
		});
		HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		http.createContext("/", this::exchange);
		http.start();
		log.println("game server stand-in: socket port " + socketPort + ", http port " + httpPort);
	}

	public static void main(String[] args) throws IOException {
		new GameServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), System.out);
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	/** Socket traffic is frames both ways; the OK code goes out once a second while connected. */
	private void serve(final Socket client) throws IOException {
		final DataInputStream in = new DataInputStream(client.getInputStream());
		final OutputStream out = client.getOutputStream();
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						Thread.sleep(1000);
						send(out, answer("", OK + " \r", "socket"));
					}
				} catch (Exception e) {
					// the client went away
				}
			}
		});
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						int size = in.readUnsignedShort();
						byte[] frame = new byte[size + 2];
						frame[0] = (byte) (size >>> 8);
						frame[1] = (byte) size;
						in.readFully(frame, 2, size);
						send(out, answer(utf(xor(frame, 2)), "", "socket"));
					}
				} catch (IOException e) {
					log.println("socket client closed");
				} finally {
					try {
						client.close();
					} catch (IOException e) {
					}
				}
			}
		});
	}

	private static void send(OutputStream out, String text) throws IOException {
		if (text.length() > 0) {
			synchronized (out) {
				out.write(frame(text));
				out.flush();
			}
		}
	}

	/**
	 * An HTTP body is a two-byte sequence number, then the UTF bytes XORed with the key taken
	 * from it, then in a session one byte, 1, unXORed; the answer is a frame.
	 */
	private void exchange(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			body.write(b);
		}
		byte[] bytes = xor(body.toByteArray(), 2);
		int size = bytes.length - 2;
		if (new String(bytes, "ISO-8859-1").indexOf("&SID=") >= 0) {
			size--;
		}
		bytes[0] = (byte) (size >>> 8);
		bytes[1] = (byte) size;
		String text = utf(bytes);
		String from = "http";
		String host = exchange.getRequestHeaders().getFirst("X-Online-Host");
		if (host != null) {
			from = "http, X-Online-Host: " + host;
		}
		int sid = text.indexOf("&SID=");
		String opening = "";
		if (sid >= 0) {
			text = text.substring(0, sid);
		} else {
			synchronized (this) {
				opening = "SID " + ++sessions + "\r";
			}
		}
		byte[] answer = frame(answer(text, opening, from));
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** The answer to the lines received: each echoed but LVE and END, END answered with OK. */
	private String answer(String received, String answer, String from) {
		StringBuilder out = new StringBuilder(answer);
		for (int end = received.indexOf('\r'); end >= 0; end = received.indexOf('\r')) {
			String line = received.substring(0, end);
			received = received.substring(end + 1);
			log.println("<<< " + line + " (" + from + ")");
			if (line.startsWith("END")) {
				out.append(OK).append(" \r");
			} else if (!line.startsWith("LVE")) {
				out.append(line).append('\r');
			}
		}
		for (String line : out.toString().split("\r")) {
			if (line.length() > 0) {
				log.println(">>> " + line + " (" + from + ")");
			}
		}
		return out.toString();
	}

	/** A frame: the UTF length, then the UTF bytes XORed with its low byte, or its high one when that is 0. */
	private static byte[] frame(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(text);
		return xor(bytes.toByteArray(), 2);
	}

	private static byte[] xor(byte[] bytes, int offset) {
		byte key = bytes[1] == 0 ? bytes[0] : bytes[1];
		for (int i = offset; i < bytes.length; i++) {
			bytes[i] ^= key;
		}
		return bytes;
	}

	private static String utf(byte[] bytes) throws IOException {
		return new DataInputStream(new ByteArrayInputStream(bytes)).readUTF();
	}
}
