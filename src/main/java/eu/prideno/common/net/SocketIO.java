/*
 * Wraps one socket's streams for a line-based exchange. Lines are UTF-8 text ending in a newline,
 * and byte blocks are sent as a decimal length line followed by the raw bytes. Closing this object
 * closes the socket.
 */
package eu.prideno.common.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

// Line and byte block exchange over a socket; reads byte by byte, never past a line
public class SocketIO implements AutoCloseable {

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;

	public SocketIO(Socket socket) throws IOException {
		this.socket = socket;
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
	}

	public void writeLine(String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	public String readLine() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int b;
		// Reads one byte at a time, so nothing past the newline is consumed and a following byte
		// block stays unread. The '\n' is dropped, but a preceding '\r' stays in the result. At
		// end of stream, a partial line is returned as it is, and only an empty one gives null.
		while ((b = in.read()) != '\n') {
			if (b == -1) {
				if (bos.size() == 0) return null;
				break;
			}
			bos.write(b);
		}
		return bos.toString(StandardCharsets.UTF_8);
	}

	public void writeBytes(byte[] data) throws IOException {
		// The receiver is expected to read this length line first and then exactly that many
		// bytes; an empty array sends "0" and no bytes.
		writeLine(String.valueOf(data.length));
		out.write(data);
		out.flush();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
