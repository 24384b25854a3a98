/*
 * Sends text commands over one stream connection on a worker thread and passes each reply line to
 * the listener. send joins fields into a '\r'-terminated message, queues it and starts the worker
 * if none is running; run opens the connection, sends the initial command, then drains the queue.
 * Each message goes out as a writeUTF block that is XOR-encoded after its two length bytes, and
 * replies arrive in the same form. Listener state codes mark sending, reading and idle, and I/O
 * and security failures reach showError as codes.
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

public final class SocketRequest extends NetRequest {

	private StreamConnection connection;

	/**
	 * Each request registers here by id on creation; a later request with the same id replaces the
	 * entry, and run removes an entry only when a cancelled request closes.
	 */
	private static Hashtable active = new Hashtable();

	public SocketRequest(int mode, int requestId, String url, String command,
			MainCanvas listener) {
		this.mode = mode;
		this.requestId = requestId;
		this.url = url;
		this.command = command;
		this.listener = listener;
		active.put(new Integer(requestId), this);
	}

	public final void closeStreams() {
		super.closeStreams();
		if (this.connection != null) {
			try {
				this.connection.close();
			} catch (IOException e) {
			}
			this.connection = null;
		}
		// Closing always puts the listener back in state 0.
		this.listener.setState(0);
	}

	public final void handleError(IOException e) {
		if (this.connection != null) {
			closeStreams();
		}
		// Maps the exception type to an error code; an EOF during request 1 gets code 9 instead of
		// 2.
		if ((e instanceof ConnectionNotFoundException)) {
			this.listener.showError(0, this.requestId);
		} else if ((e instanceof InterruptedIOException)) {
			this.listener.showError(1, this.requestId);
		} else if ((e instanceof EOFException)) {
			if (this.requestId == 1) {
				this.listener.showError(9, this.requestId);
			} else {
				this.listener.showError(2, this.requestId);
			}
		} else if ((e instanceof UnsupportedEncodingException)) {
			this.listener.showError(3, this.requestId);
		} else if ((e instanceof UTFDataFormatException)) {
			this.listener.showError(4, this.requestId);
		} else {
			this.listener.showError(6, this.requestId);
		}
	}

	private boolean readResponse() throws IOException {
		int size = this.input.readUnsignedShort();
		// The two length bytes are rebuilt in front of the body so readUTF can parse the block and
		// xorEncode finds its key where the sender put it.
		byte[] message = new byte[size + 2];
		message[0] = (byte) (size >>> 8);
		message[1] = (byte) size;
		this.input.readFully(message, 2, size);
		String reply = DataInputStream.readUTF(new DataInputStream(
				new ByteArrayInputStream(xorEncode(message, 2))));
		this.listener.setState(4);
		boolean success = false;
		int index;

		// Lines ending in '\r' are handled in turn, and text after the last '\r' is dropped. Lines
		// shorter than 3 are skipped, the first 3 characters form the prefix, and fields start
		// after a 4-character header.
		while ((index = reply.indexOf('\r')) >= 0) {
			String line = reply.substring(0, index);
			reply = reply.substring(index + 1);
			if (line.length() < 3)
				continue;
			String prefix = line.substring(0, 3);
			// Success lines are not forwarded, and the result tells whether the last handled line
			// had the okCode prefix.
			if (success = okCode.equals(prefix))
				continue;
			System.out.println(new StringBuffer().append(">>>").append(line)
					.toString());
			this.listener.handleCommand(split(prefix, line.substring(Math
					.min(4, line.length())), '\34'));
		}
		if (this.queue.isEmpty()) {
			this.listener.setState(0);
		}
		return success;
	}

	public final void run() {
		try {
			System.out.println(new StringBuffer().append("URL:")
					.append(this.url).toString());

			this.connection = ((StreamConnection) Connector.open(this.url,
					Connector.READ_WRITE, true));
			this.input = this.connection.openDataInputStream();
			this.outStream = this.connection.openOutputStream();
			this.buffer.reset();
			this.listener.setState(2);
			this.output.writeUTF(this.command);
			this.outStream.write(xorEncode(this.buffer.toByteArray(), 2));
			this.outStream.flush();

			// The loop ends once closeStreams has nulled connection.
			while (this.connection != null) {
				if (this.queue.isEmpty()) {
					// With mode not 0, an idle connection keeps reading pushed replies until
					// cancelled; with mode 0 it closes once the queue is empty.
					if ((this.mode != 0) && (!this.cancelled)) {
						if (readResponse()) {
							Thread.yield();
						}
						continue;
					}
					// Checked again so a message that send queued meanwhile is sent instead of the
					// connection closing.
					if (this.queue.isEmpty()) {
						closeStreams();
						if (this.cancelled) {
							active.remove(new Integer(this.requestId));
						}
					}
					continue;
				}
				String message = (String) this.queue.firstElement();
				this.buffer.reset();
				this.listener.setState(2);
				this.output.writeUTF(message);
				this.outStream.write(xorEncode(this.buffer.toByteArray(), 2));
				this.outStream.flush();
				// The message leaves the queue only after it has been written, so a failed write
				// leaves it queued.
				this.queue.removeElementAt(0);
				System.out.println(new StringBuffer().append("<<<")
						.append(message).toString());
				// Mode 0 reads one reply per message it sends.
				if (this.mode == 0) {
					readResponse();
				}
			}
			// Clearing worker lets the next send start a new thread.
			this.worker = null;
		} catch (IOException e) {
			this.worker = null;
			handleError(e);
			return;
		} catch (SecurityException e) {
			this.worker = null;
			// A SecurityException means the platform refused the connection.
			this.listener.showError(7, this.requestId);
			return;
		}
	}

	public final boolean send(String[] params) {
		boolean sent = false;
		// params must not be empty: fields are joined with '\34', and the last one ends with '\r'.
		for (int i = 0; i < params.length - 1; i++) {
			this.sendBuffer.append(params[i]).append('\34');
		}
		String message = this.sendBuffer.append(params[(params.length - 1)])
				.append('\r').toString();
		long currentTime = System.currentTimeMillis();
		// 同一条消息在一秒内不重复发送
		if (!message.equals(this.lastMessage)
				|| currentTime - this.lastSendTime > 1000L) {
			// Messages starting with "CHT 1", or 5 characters long or shorter, do not switch the
			// listener to state 1.
			if ((message.length() > 5)
					&& (!message.substring(0, 5).equals("CHT 1"))) {
				this.listener.setState(1);
			}

			if (this.worker == null) {
				this.worker = new Thread(this);
				this.worker.start();
			}

			this.queue.addElement(message);
			this.lastMessage = message;
			sent = true;
		}
		this.sendBuffer.setLength(0);
		this.lastSendTime = currentTime;
		return sent;
	}

	public final void cancel() {
		// run reads this flag only when the queue is empty; it then stops waiting for replies and
		// the connection closes.
		this.cancelled = true;
	}

	public final void reset() {
		// Closes the connection and drops messages not yet sent.
		closeStreams();
		this.queue.removeAllElements();
	}
}
