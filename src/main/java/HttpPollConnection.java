/*
 * Runs a background thread that batches queued text commands into binary HTTP POST requests and
 * passes parsed replies to a MainCanvas listener. send() queues a '\r'-terminated message and
 * starts or wakes the worker. Each pass of run() builds a payload, keeps it in lastPayload and
 * calls exchange() to post it and read the reply. A SID reply moves from mode 0 to mode 1, where
 * batches carry a sequence number and session id. reset() and resetState() null worker to end the
 * loop.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpPollConnection extends NetRequest
{

  /**
   * With useproxy, requests go to gateway plus path, and exchange() names the real url in an
   * X-Online-Host header.
   */
  public HttpPollConnection(String url, String path, String command, MainCanvas listener, boolean useproxy)
  {
    requestBuffer = new StringBuffer();
    this.useproxy = useproxy;
    this.url = url;
    if(useproxy)
      proxyUrl = (new StringBuffer()).append(gateway).append(path).toString();
    this.command = command;
    this.listener = listener;
  }

  public final void closeStreams()
  {
    super.closeStreams();
    if(connection != null)
    {
      try
      {
        connection.close();
      }
      catch(IOException e) { }
      connection = null;
    }
    listener.setState(0);
  }

  public final void handleError(IOException e)
  {
    // Mode is captured first because resetState() sets it back to 0 before the error is reported.
    int failedMode = mode;
    resetState();
    int error;
    if(e instanceof ConnectionNotFoundException)
      error = 0;
    else
    if(e instanceof InterruptedIOException)
      error = 1;
    else
    if(e instanceof EOFException)
      error = 2;
    else
    if(e instanceof UnsupportedEncodingException)
      error = 3;
    else
    if(e instanceof UTFDataFormatException)
      error = 4;
    else
      error = 5;
    listener.showError(error, failedMode);
  }

  /**
   * Unlike reset(), leaves errorCount unchanged and clears MainCanvas.busy3 instead of setting it.
   */
  private void resetState()
  {
    closeStreams();
    queue.removeAllElements();
    lastPayload = null;
    // A null worker ends the run() loop.
    worker = null;
    listener.setState(0);
    mode = 0;
    MainCanvas.busy3 = false;
  }

  public final void run()
  {
    while(worker != null)
    {
      try
      {
        buffer.reset();
        requestBuffer.setLength(0);
        synchronized(this)
        {
          // With nothing pending, mode 0 waits until send() or reset() notifies. Mode 1 waits at
          // most 3800 ms, so a keep-alive can be sent.
          if(queue.isEmpty() && lastPayload == null)
            if(mode == 0)
              wait();
            else
              wait(3800L);
        }
        // reset() or a later worker took over
        if(worker != Thread.currentThread())
          break;
        // A payload kept from a failed exchange is posted again unchanged, with its original
        // sequence number, before anything new.
        if(lastPayload != null)
        {
          MainMidlet.log("resend.....................");
          exchange(false);
        } else
        if(!queue.isEmpty())
        {
          boolean showState = false;
          if(mode == 0)
          {
            // Without a session every request uses sequence 256 and starts with the constructor's
            // command.
            output.writeShort(256);
            requestBuffer.append(command);
            MainMidlet.log((new StringBuffer()).append("<<<").append(command).toString());
          } else
          {
            // After a SID reply the sequence restarts at 256, so the first session batch is 257.
            output.writeShort(++sequence);
          }
          boolean batchEnds = false;
          boolean batchEmpty = true;
          while(!queue.isEmpty() && !batchEnds)
          {
            String msg = (String)queue.firstElement();
            // Only batches holding a message longer than five characters not starting with CHT 1
            // update the listener's progress state.
            if(msg.length() > 5)
              showState |= !msg.substring(0, 5).equals("CHT 1");
            // GAM goes out only as the first message of its own batch and drops the command
            // prefix.
            if(mode == 0 && msg.substring(0, 3).equals("GAM"))
            {
              if(!batchEmpty)
                break;
              requestBuffer.setLength(0);
              batchEnds = true;
            } else
            if(mode == 1 && msg.substring(0, 3).equals("END"))
            {
              if(!batchEmpty)
                break;
              batchEnds = true;
              // END is also sent alone; endSent makes a successful reply return to mode 0.
              endSent = true;
            }
            requestBuffer.append(msg);
            queue.removeElementAt(0);
            batchEmpty = false;
          }

          if(mode == 1)
            requestBuffer.append("&SID=").append(sessionId);
          // writeUTF puts a two-byte length before the text, which exchange() leaves out when
          // posting.
          output.writeUTF(requestBuffer.toString());
          lastPayload = xorEncode(buffer.toByteArray(), 4);
          exchange(showState);
        } else
        if(!cancelled)
        {
          // With nothing queued or pending, usually after the 3800 ms wait in mode 1, an LVE
          // keep-alive is sent under a new sequence number.
          output.writeShort(++sequence);
          output.writeUTF(requestBuffer.append("LVE ").append('\r').append("&SID=").append(sessionId).toString());
          lastPayload = xorEncode(buffer.toByteArray(), 4);
          exchange(false);
        }
        // Skipped when an exception is thrown, so a retry after an IOException starts at once.
        Thread.sleep(1000L);
      }
      catch(InterruptedIOException e)
      {
        System.out.println("InterruptedIOException");
        resetState();
      }
      catch(EOFException e)
      {
        System.out.println("EOFException");
        resetState();
      }
      catch(IOException e)
      {
        e.printStackTrace();
        // lastPayload is kept, so the next pass resends it; a failure count above five reports an
        // error and stops the loop.
        closeStreams();
        errorCount++;
        if(errorCount > 5)
          handleError(e);
      }
      catch(SecurityException se)
      {
        resetState();
        listener.showError(7, requestId);
      }
      catch(Exception e)
      {
        resetState();
      }
    }

  }

  public final boolean send(String commands[])
  {
    boolean sent = false;
    // For {"A","B"} this builds A, the '\034' separator, B, then '\r'; commands must hold at least
    // one element.
    for(int i = 0; i < commands.length - 1; i++)
      sendBuffer.append(commands[i]).append('\034');

    String msg = sendBuffer.append(commands[commands.length - 1]).append('\r').toString();
    sendBuffer.setLength(0);
    long now;
    // A repeat of the last message within 3000 ms is dropped and false returned: a repeat after
    // 2000 ms is ignored, after 3500 ms it is queued.
    if((now = System.currentTimeMillis()) - lastSendTime > 3000L || !msg.equals(lastMessage))
    {
      if(msg.length() > 5 && !msg.substring(0, 5).equals("CHT 1"))
        listener.setState(1);
      queue.addElement(msg);
      lastMessage = msg;
      if(worker == null)
      {
        (worker = new Thread(this)).start();
      } else
      {
        synchronized(this)
        {
          notify();
        }
      }
      lastSendTime = now;
      sent = true;
    }
    return sent;
  }

  private void exchange(boolean showState) throws IOException, NullPointerException
  {
    if(showState)
      listener.setState(2);
    int len = 0;
    if(useproxy)
    {
      connection = (HttpConnection)Connector.open(proxyUrl, Connector.READ_WRITE, true);
      connection.setRequestProperty("X-Online-Host", url);
    } else
    {
      System.out.println(url);
      connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
    }
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/octet-stream");
    // Offsets 2 and 3 are not sent, so a 20-byte payload posts 18 bytes, or 19 in mode 1 with its
    // trailing byte 1.
    len = lastPayload.length - 2;
    if(mode == 1)
      len++;
    connection.setRequestProperty("Content-Length", Integer.toString(len));
    outStream = connection.openOutputStream();
    // sequence number, then the body without the two UTF length bytes
    outStream.write(lastPayload, 0, 2);
    outStream.write(lastPayload, 4, lastPayload.length - 4);
    if(mode == 1)
      outStream.write(1);
    int responseCode = connection.getResponseCode();
    System.out.println((new StringBuffer()).append("Response:").append(responseCode).toString());
    if(showState)
      listener.setState(4);
    input = connection.openDataInputStream();
    if(responseCode == HttpConnection.HTTP_OK)
    {
      int size = input.readUnsignedShort();
      // The size is rebuilt in front of the body so readUTF can parse the decoded buffer as one
      // string.
      byte buff[] = new byte[size + 2];
      buff[0] = (byte)(size >>> 8);
      buff[1] = (byte)size;
      input.readFully(buff, 2, size);
      String content = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(xorEncode(buff, 2))));
      lastPayload = null;
      errorCount = 0;
      if(endSent)
      {
        mode = 0;
        endSent = false;
      }
      do
      {
        int pos;
        // Text after the last '\r' is discarded, and lines shorter than three characters are
        // skipped.
        if((pos = content.indexOf('\r')) < 0)
          break;
        String nextCommand = content.substring(0, pos);
        content = content.substring(pos + 1);
        if(nextCommand.length() >= 3)
        {
          String cmd = nextCommand.substring(0, 3);
          System.out.println((new StringBuffer()).append(">>>").append(nextCommand).toString());
          if(!okCode.equals(cmd))
          {
            String parsed[] = split(cmd, nextCommand.substring(Math.min(4, nextCommand.length())), '\034');
            if(parsed[0].equals("SID"))
            {
              // The session id is attached to later requests, and the initial command is queued
              // again at the front to be resent in mode 1.
              sessionId = Integer.parseInt(parsed[1]);
              sequence = 256;
              mode = 1;
              queue.insertElementAt(command, 0);
            } else
            {
              listener.handleCommand(parsed);
            }
          }
        }
      } while(true);
    } else
    {
      // lastPayload stays for resending until more than five errors, when queue and payload are
      // dropped.
      errorCount++;
      if(errorCount > 5)
      {
        queue.removeAllElements();
        lastPayload = null;
        if(showState)
          listener.showError(8, mode);
      }
    }
    closeStreams();
  }

  public final void cancel()
  {
    send(new String[] {
      "END "
    });
  }

  public final void reset()
  {
    closeStreams();
    queue.removeAllElements();
    lastPayload = null;
    // Nulling worker before notify makes a waiting run() loop exit instead of sending.
    worker = null;
    mode = 0;
    errorCount = 0;
    MainCanvas.busy3 = true;
    synchronized(this)
    {
      notify();
    }
  }

  // the operator's WAP gateway; the JAD's Gateway-URL may point it elsewhere
  static String gateway = "http://10.0.0.172:80/";
  private StringBuffer requestBuffer;
  /**
   * Bytes of the last request not yet answered with 200; non-null means run() resends them.
   */
  private byte lastPayload[];
  private boolean endSent;
  /**
   * Failures since the last 200 reply.
   */
  private int errorCount;
  private String proxyUrl;
  private HttpConnection connection;
  private int sequence = 256;
  /**
   * Id from the server's SID reply, sent as &SID= in mode 1.
   */
  private int sessionId;
  private boolean useproxy;
}
