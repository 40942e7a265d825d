/*
 * Writes Graphite plaintext lines, "name value seconds" followed by a newline in ASCII, to one TCP
 * socket. The socket is opened on first use and reopened when it is found closed or shut down.
 * After any write error, send closes it and returns false, so the next call reconnects.
 */
package eu.prideno.metrics.graphite;

import eu.prideno.common.logging.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GraphiteMetricsConnection
{
	String host;
	int port;
	Socket socket;
	OutputStream outputStream;
	
	public GraphiteMetricsConnection(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	boolean send(String name, int value)
	{
		// Uses the current time in whole seconds.
		String line = name + " " + value + " " + System.currentTimeMillis() / 1000;
		
		return send(line);
	}

	boolean send(String name, int value, long carbonTime)
	{
		String line = name + " " + value + " " + carbonTime;
		return send(line);
	}

	boolean send(String line)
	{
		try
		{
			makeSocket();
			
			if(GraphiteMetricsLog.debug)
				Log.debug("\033[36;1;2mSending: \"" + line + "\"\033[0m");

			outputStream.write(line.getBytes(StandardCharsets.US_ASCII));
			outputStream.write('\n');
			
			return true;
		}
		catch(IOException ex)
		{
			closeSocket();
			return false;
		}
	}

	private void makeSocket() throws IOException
	{
		// Any of these states means the socket cannot be written to, so it is replaced.
		if(
			socket == null
			|| socket.isClosed()
			|| !socket.isConnected()
			|| outputStream == null
			|| socket.isInputShutdown()
			|| socket.isOutputShutdown()
			
		)
		{
			closeSocket();
			socket = new Socket(host, port);
			outputStream = socket.getOutputStream();
		}
	}

	private void closeSocket()
	{
		try
		{
			if(socket != null)
				socket.close();
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			if(outputStream != null)
				outputStream.close();
		}
		catch(Exception ex)
		{
		}
	}
}
