/*
 * Runs one chat socket per instance on a worker thread that the first send starts. send queues
 * each request as 0x1C-joined, carriage-return-terminated text. In mode 0, run writes the
 * constructor's request, then sends each queued request and reads one reply before closing. In
 * other modes a writer thread drains the queue while run reads until close nulls the connection.
 * Incoming commands go to the canvas, and failures become numeric menu selections.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ChatConnection extends CommandScreen {

	/**
	 * Keyed by boxed id, so a newer connection with the same id replaces the earlier entry.
	 */
	private static Hashtable	instances	= new Hashtable();

	private StreamConnection	connection;

	public ChatConnection(int mode, int id, String url, String request,
			GameCanvas canvas) {
		this.mode = mode;
		this.id = id;
		this.url = url;
		this.request = request;
		this.canvas = canvas;
		instances.put(new Integer(id), this);
	}

	protected final void close() {
		GameMidlet.log("CloseSocket");
		super.close();
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
			// Nulling the connection ends the read loop in run, and clearing thread lets the next
			// send start a new thread.
			connection = null;
		}
		thread = null;
		canvas.setMenuChoice(0);
	}

	/**
	 * Codes: 0 not found, 1 interrupted, 9 for end of stream when id is 1 and 2 otherwise, 3 and 4
	 * for encoding errors, 6 for anything else.
	 */
	public final void onError(IOException e) {
		close();
		if (e instanceof ConnectionNotFoundException) {
			canvas.onMenuSelect(0, id);
			return;
		}
		if (e instanceof InterruptedIOException) {
			canvas.onMenuSelect(1, id);
			return;
		}
		if (e instanceof EOFException) {
			if (id == 1) {
				canvas.onMenuSelect(9, id);
			} else {
				canvas.onMenuSelect(2, id);
			}
			return;
		}
		if (e instanceof UnsupportedEncodingException) {
			canvas.onMenuSelect(3, id);
			return;
		}
		if (e instanceof UTFDataFormatException) {
			canvas.onMenuSelect(4, id);
			return;
		}
		canvas.onMenuSelect(6, id);
	}

	private void readMessage() throws IOException {
		int packLen = input.readUnsignedShort();
		byte[] buf = new byte[packLen + 2];
		// The length is written back big-endian ahead of the payload so the transformed buffer can
		// be read with readUTF; a length of 300 gives bytes 1 and 44.
		buf[0] = (byte) (packLen >>> 8);
		buf[1] = (byte) packLen;
		input.readFully(buf, 2, packLen);
		String message = DataInputStream.readUTF(new DataInputStream(
				new ByteArrayInputStream(transform(buf, 2))));
		canvas.setMenuChoice(4);
		// one command per '\r'-terminated line
		int end = message.indexOf('\r');
		while (end >= 0) {
			String line = message.substring(0, end);
			message = message.substring(end + 1);
			// Lines under three characters are skipped, and any text after the last carriage
			// return is dropped; the arguments start at index 4, and Math.min gives an empty
			// string for a bare three-character line.
			if (line.length() >= 3) {
				String cmdId = line.substring(0, 3);
				if (!cmdId.equals("IDL")) {
					GameMidlet.log(">>>" + line);
				}
				canvas.handleCommand(CommandScreen.build(cmdId, line
						.substring(Math.min(4, line.length())), '\u001c'));
			}
			end = message.indexOf('\r');
		}
		if (queue.isEmpty()) {
			canvas.setMenuChoice(0);
		}
	}

	/**
	 * TCP Send command
	 */
	public final void run() {
		try {
			GameMidlet.log("URL:" + url);
			connection = (StreamConnection) Connector.open(url,
					Connector.READ_WRITE, true);
			input = connection.openDataInputStream();
			output = connection.openOutputStream();
			bytes.reset();
			canvas.setMenuChoice(2);
			writer.writeUTF(request);
			GameMidlet.log("<<<" + request);
			output.write(transform(bytes.toByteArray(), 2));
			output.flush();
			if (mode == 0) {
				while (!queue.isEmpty()) {
					sendNext();
					readMessage();
				}
				close();
				return;
			}
			new Thread() {
				private final ChatConnection	owner	= ChatConnection.this;

				public final void run() {
					// The writer keeps running until stop or close clears thread and the queue is
					// empty, so pending requests are still sent. A failed write ends it and leaves its
					// request queued for the next connection.
					while (owner.thread != null || !owner.queue.isEmpty()) {
						synchronized (owner) {
							if (owner.queue.isEmpty()) {
								try {
									owner.wait();
								} catch (InterruptedException e) {
								}
							}
						}
						try {
							while (!owner.queue.isEmpty()) {
								owner.sendNext();
							}
						} catch (IOException e) {
							owner.onError(e);
							return;
						}
					}
					owner.close();
				}
			}.start();
			while (connection != null) {
				readMessage();
			}
		} catch (IOException e) {
			// Errors are reported only while thread is set, so a read failing after stop or close
			// stays silent.
			if (thread != null) {
				onError(e);
			}
		} catch (SecurityException e) {
			// Permission to open the socket was refused; clearing thread lets a later send retry.
			thread = null;
			canvas.onMenuSelect(7, id);
		}
	}

	private void sendNext() throws IOException {
		String request = (String) queue.firstElement();
		bytes.reset();
		canvas.setMenuChoice(2);
		writer.writeUTF(request);
		output.write(transform(bytes.toByteArray(), 2));
		output.flush();
		queue.removeElementAt(0);
		System.out.println("<<<" + request);
	}

	public final boolean send(String[] args) {
		boolean ret = false;

		// args must hold at least one element; {"A","B"} becomes A, 0x1C, B, carriage return.
		for (int i = 0; i < args.length - 1; ++i) {
			buffer.append(args[i]).append('\u001c');
		}
		String request = buffer.append(args[args.length - 1]).append('\r')
				.toString();
		long curTime = System.currentTimeMillis();
		// lastSendTime also advances when a send is dropped, so identical sends at 0, 800 and 1600
		// ms queue only the first.
		if (!request.equals(lastMessage) || curTime - lastSendTime > 1000L) {
			if (request.length() > 5
					&& !request.substring(0, 5).equals("CHT 1"))
				canvas.setMenuChoice(1);
			queue.addElement(request);
			lastMessage = request;
			ret = true;
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
			// In mode 1 the writer thread waits on this object when the queue is empty, so it is
			// woken for the new request.
			if (mode == 1) {
				synchronized (this) {
					notify();
				}
			}
		}
		buffer.setLength(0);
		lastSendTime = curTime;
		return ret;
	}

	public final void stop() {
		// The writer is woken with thread cleared, so it sends whatever is queued and then closes.
		thread = null;
		synchronized (this) {
			notify();
		}
	}

	public final void reset() {
		close();
		queue.removeAllElements();
	}
}
