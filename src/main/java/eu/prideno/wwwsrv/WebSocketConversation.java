/*
 * Carries WebSocket frames over a socket already switched from HTTP, writing with send and reading
 * whole messages with recvString or recvBytes. Every send variant ends in the six-argument send,
 * which builds the frame header and optional mask. Every receive ends in intRead, which reads
 * frames, answers pings, rejects oversized payloads and joins fragments into one array. The
 * 60-second socket timeout set in the constructor lets intRead send a keep-alive text message
 * while the peer is silent. Sends made from the reading path lock this object, so they are
 * serialized only with other senders that lock it as well.
 */
package eu.prideno.wwwsrv;

import eu.prideno.wwwsrv.sessions.BaseSession;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

/** WebSocket object stored in code handler when the connection switches to HTTP 101 protocol.
 * It handles the exchange of WebSocket frames over the underlying socket.
 */
public class WebSocketConversation implements AutoCloseable
{
  private final BaseHttpExchange httpExchange;

  public BaseHttpExchange getHttpExchange()
  {
    return httpExchange;
  }

  private final Socket socket;

  public Socket getSocket()
  {
    return socket;
  }

  private final BaseSession session;

  public BaseSession getSession()
  {
    return session;
  }

  private final DataOutputStream outputStream;
  private final DataInputStream inputStream;

  /**
   * Off by default; when on, send writes a random four-byte key after the length and masks a copy
   * of the payload with it.
   */
  private boolean useServerToClientMasking = false;

  public WebSocketConversation(BaseHttpExchange httpExchange, Socket socket, BaseSession session) throws IOException
  {
    this.httpExchange = httpExchange;
    this.socket = socket;
    this.session = session;
    outputStream = new DataOutputStream(socket.getOutputStream());
    inputStream = new DataInputStream(socket.getInputStream());
    // A read that waits 60 seconds throws SocketTimeoutException, which intRead turns into a
    // keep-alive send instead of a failure.
    socket.setSoTimeout(60000);
  }

  @Override
  public void close()
  {
    // Only the HTTP exchange is closed here; the data streams opened in the constructor are not
    // closed directly.
    httpExchange.close();
  }

  @SuppressWarnings("unused")
  public boolean isUseServerToClientMasking()
  {
    return useServerToClientMasking;
  }

  @SuppressWarnings("unused")
  public void setUseServerToClientMasking(boolean useServerToClientMasking)
  {
    this.useServerToClientMasking = useServerToClientMasking;
  }

  /** Sends the text message.
   * @param str Content to send.
   * @throws IOException
   */
  public void send(String str) throws IOException
  {
    send(true, false, false, false, 1, str.getBytes(StandardCharsets.UTF_8));
  }

  public void send(byte[] data) throws IOException
  {
    send(true, false, false, false, 2, data);
  }

  /**
   * Sends already-encoded bytes as a text frame (opcode 1) rather than the binary frame (opcode 2)
   * used by send(byte[]).
   */
  public void sendCached(byte[] data) throws IOException
  {
    send(true, false, false, false, 1, data);
  }

  /**
   * The first byte packs FIN, RSV1-3 and the low four bits of opCode. The second holds the mask
   * bit and a 7-bit length below 126, or the marker 126 plus a 16-bit length below 65536, else 127
   * plus a 64-bit length. For example, 300 bytes give 126 followed by 0x012C.
   */
  public void send(boolean fin, boolean rsv1, boolean rsv2, boolean rsv3, int opCode, byte[] data) throws IOException
  {
    int b = 0;
    b |= (fin ? 1 : 0) << 7;
    b |= (rsv1 ? 1 : 0) << 6;
    b |= (rsv2 ? 1 : 0) << 5;
    b |= (rsv3 ? 1 : 0) << 4;
    b |= (opCode & 0x0f);
    outputStream.write(b);
    b = 0;
    b |= (useServerToClientMasking ? 1 : 0) << 7;
    if (data.length < 126)
    {
      b |= (data.length);
      outputStream.write(b);
    }
    else if (data.length < 0x10000)
    {
      b |= 126;
      outputStream.write(b);
      outputStream.writeShort(data.length);
    }
    else
    {
      b |= 127;
      outputStream.write(b);
      outputStream.writeLong(data.length);
    }
    if (useServerToClientMasking)
    {
      int maskingKey = ThreadLocalRandom.current().nextInt();
      outputStream.writeInt(maskingKey);
      data = data.clone(); // the caller's array may be sent again
      processMask(data, maskingKey);
    }
    outputStream.write(data);
  }

  public String recvString() throws IOException
  {
    return new String(recvBytes(), StandardCharsets.UTF_8);
  }

  /**
   * Read and return a string message.
   *
   * @param maxBytes maximal count of received bytes
   * @throws IOException
   */
  public String recvString(long maxBytes) throws IOException
  {
    return new String(recvBytes(maxBytes), StandardCharsets.UTF_8);
  }

  public byte[] recvBytes() throws IOException
  {
    return intRead(Long.MAX_VALUE);
  }

  public byte[] recvBytes(long maxBytes) throws IOException
  {
    return intRead(maxBytes);
  }

  public static class WebSocketTerminatedException extends RuntimeException
  {
  }

  private byte[] intRead(long maxLength) throws IOException
  {
    boolean moreToFollow = false;
    ByteArrayOutputStream multiFrameBuffer = null;
    try
    {
      byte[] payload;
      int opcode;
      do
      {
        payload = new byte[0];

        // 0xabce cannot come from read(), which yields 0..255 or -1, so it marks that no byte has
        // arrived yet and the loop retries after each timeout.
        int b = 0xabce;
        while (b == 0xabce)
        {
          try
          {
            b = inputStream.read();
          } catch (SocketTimeoutException ste)
          {
            // Keep-alive message sent when the client stays silent
            synchronized (this)
            {
              send("afreeze");
            }
          }
        }
        if (b == -1) throw new EOFException("Connection closed");

        boolean finFlag = (b & 0x80) > 0;

        boolean rs1Flag = (b & 0x40) > 0;
        boolean rs2Flag = (b & 0x20) > 0;
        boolean rs3Flag = (b & 0x10) > 0;
        opcode = b & 0x0f;
        b = inputStream.read();
        if (b == -1) throw new EOFException("Connection closed");
        boolean maskFlag = (b & 0x80) > 0;
        // 126 and 127 are markers for a following 16-bit or 64-bit length; the 64-bit form is read
        // as signed and can be negative, which the check below rejects.
        long length = b & 0x7f;
        if (length == 126)
        {
          length = inputStream.read() << 8;
          length |= inputStream.read();
        }
        else if (length == 127)
        {
          length = inputStream.readLong();
        }
        int mask = 0;
        if (maskFlag)
        {
          mask = inputStream.readInt();
        }
        // Limits apply per frame before any payload is read: the caller's maxLength and a ceiling
        // just under the largest Java array size.
        if ((length < 0) || (length > maxLength) || (length > Integer.MAX_VALUE - 8))
        {
          throw new RuntimeException("WebSocket payload too large");
        }
        if (length > 0)
        {
          payload = readPayload((int) length);
          if (maskFlag)
          {
            processMask(payload, mask);
          }
        }
        // A close frame ends reading by exception, after its payload has been consumed.
        if (opcode == 8)
        {
          throw new WebSocketTerminatedException();
        }
        // A ping is answered at once with a pong (opcode 10) carrying the same payload; the loop
        // condition then reads on, so a ping's payload is never returned.
        if (opcode == 9)
        {
          synchronized (this)
          {
            send(true, false, false, false, 10, payload);
          }
        }
        // Joining starts at the first non-final frame with data. From then on each data frame
        // (opcode below 8) is appended and control frames are left out, with the running total
        // checked against the same limits.
        moreToFollow = ((length > 0) && !finFlag);
        if (moreToFollow && (multiFrameBuffer == null))
        {
          multiFrameBuffer = new ByteArrayOutputStream();
        }
        if ((multiFrameBuffer != null) && (payload != null) && (opcode < 8))
        {
          long total = (long) multiFrameBuffer.size() + payload.length;
          if ((total > maxLength) || (total > Integer.MAX_VALUE - 8))
          {
            throw new RuntimeException("WebSocket payload too large");
          }
          multiFrameBuffer.write(payload);
        }
      }
      while ((opcode == 9) || moreToFollow);
      // An unfragmented message returns the last frame's payload as read; a fragmented one returns
      // the joined bytes.
      if (multiFrameBuffer != null)
      {
        payload = multiFrameBuffer.toByteArray();
      }
      return payload;
    }
    finally
    {
      if (multiFrameBuffer != null)
      {
        multiFrameBuffer.close();
      }
    }
  }

  private byte[] readPayload(int length) throws IOException
  {
    // Payloads up to 64 KiB are read straight into an exact array; a larger declared length is
    // never allocated in one step before its bytes arrive.
    final int chunkSize = 65536;
    if (length <= chunkSize)
    {
      byte[] payload = new byte[length];
      inputStream.readFully(payload);
      return payload;
    }
    // Grow the buffer only as data actually arrives
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = length;
    while (remaining > 0)
    {
      int n = Math.min(remaining, chunkSize);
      inputStream.readFully(chunk, 0, n);
      buffer.write(chunk, 0, n);
      remaining -= n;
    }
    return buffer.toByteArray();
  }

  /**
   * Key bytes are applied most significant first, byte i using key byte i%4 from the top. For
   * example, key 0x11223344 XORs index 0 with 0x11 and index 5 with 0x22. Since XOR undoes itself,
   * the same call masks and unmasks.
   */
  private void processMask(byte[] payload, int mask)
  {
    long maskL = Integer.toUnsignedLong(mask);
    for (int i = 0; i < payload.length; i++)
    {
      int j = 3 - (i % 4);
      // Treat the byte as unsigned before applying the mask
      long lv = payload[i];
      if (lv < 0) lv = 256 + lv;
      lv ^= ((maskL >> (j * 8)) & 255);
      payload[i] = (byte) lv;
    }
  }
}
