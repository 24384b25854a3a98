/*
 * Holds the state that network requests share: a queue of outgoing messages, the stream pair, and
 * a byte buffer that the data output stream fills so a whole message can be encoded before it is
 * sent. Subclasses implement send, cancel and reset and run on the worker thread. The static split
 * helper turns a received field list into an array.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * 网络请求
 * 
 */
public abstract class NetRequest implements Runnable {

	protected long lastSendTime;

	protected Vector queue;

	protected volatile Thread worker;

	protected MainCanvas listener;

	protected OutputStream outStream;

	protected DataInputStream input;

	protected DataOutputStream output;

	protected ByteArrayOutputStream buffer;

	protected StringBuffer sendBuffer;

	protected String lastMessage;

	protected int requestId;

	protected boolean cancelled;

	protected String command;

	protected String url;

	public int mode;

	/**
	 * Three-character reply prefix that marks success; replies are compared with it by equals, so
	 * it must be set before any reply is read.
	 */
	public static String okCode;

	public static String[] errorMessages = { "指定的网络路径没有找到", "连接中断",
			"读取的数据不完整", "发现无法显示的字符", "读取的字符编码有误", "网络繁忙,请稍候再试", "网络传输中发生未知错误",
			"您取消了网络连接", "收到错误的响应" };

	protected void closeStreams() {
		if (this.input != null) {
			try {
				this.input.close();
			} catch (IOException e) {
			}
			// Each stream is nulled after closing, so a second call skips it; close failures are
			// ignored.
			this.input = null;
		}

		if (this.outStream != null) {
			try {
				this.outStream.close();
			} catch (IOException e) {
			}
			this.outStream = null;
		}
	}

	public NetRequest() {
		this.lastMessage = "";
		this.lastSendTime = System.currentTimeMillis();
		this.queue = new Vector();
		this.sendBuffer = new StringBuffer();
		this.buffer = new ByteArrayOutputStream();
		this.output = new DataOutputStream(this.buffer);
	}

	protected final byte[] xorEncode(byte[] message, int offset) {
		byte key;
		// XOR with a single key byte, taken from the second byte of the message, or from the first
		// when that is 0. Bytes before offset stay plain so the receiver can take the same key
		// from them, and applying the XOR twice restores the data. The array is changed in place.
		if (message[1] == 0)
			key = message[0];
		else
			key = message[1];
		for (int i = offset; i < message.length; i++)
			message[i] ^= key;
		return message;
	}

	public abstract boolean send(String[] params);

	public abstract void cancel();

	public abstract void reset();

	public static final String[] split(String prefix, String text, char ch) {
		// Appending ch ends the last field, so the count of ch equals the field count; e.g. prefix
		// "ABC" with text "x\34y" and ch '\34' gives {"ABC","x","y"}.
		text = new StringBuffer().append(text).append(ch).toString();
		int count = 0;
		for (int j = text.indexOf(ch); j >= 0; j = text.indexOf(ch, j + 1)) {
			count++;
		}
		String[] result;
		int i;
		if (prefix.length() == 0) {
			result = new String[count];
			i = 0;
		} else {
			result = new String[count + 1];
			result[0] = prefix;
			i = 1;
		}
		int j = 0;
		for (int k = text.indexOf(ch); k >= 0; k = text.indexOf(ch, j)) {
			result[i++] = text.substring(j, k);
			j = k + 1;
		}

		return result;
	}
}
