/*
 * Stands in for the C# WinConnector service (not rebuilt here) that WinConnectorApiClient calls:
 * listens on 127.0.0.1:<port> and answers its protocol. A connection carries a command line;
 * "echo" reads the request (a byte count line, then the JSON bytes) and answers "ok" and that
 * JSON back; "ping" answers "ok"; any other command answers "error" and the URL-encoded
 * exception name, text and stack trace, a line each, then lets the client finish before closing.
 */
package eu.prideno.csharpapi.stub;

import eu.prideno.common.logging.Log;
import eu.prideno.common.net.SocketIO;
import eu.prideno.common.utils.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class WinConnectorStandIn
{
	public static void main(String[] args) throws IOException
	{
		int port = Integer.parseInt(args[0]);

		try(ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()))
		{
			Log.info("WinConnector stand-in listening on 127.0.0.1:" + port);

			while(true)
			{
				Socket socket = serverSocket.accept();
				new Thread(() -> handle(socket), "winconnector-" + socket.getPort()).start();
			}
		}
	}

	private static void handle(Socket socket)
	{
		try(SocketIO io = new SocketIO(socket))
		{
			String command = io.readLine();

			try
			{
				switch(command)
				{
					case "ping":
						io.writeLine("ok");
						break;
					case "echo":
						int length = Integer.parseInt(io.readLine());
						byte[] request = socket.getInputStream().readNBytes(length);
						io.writeLine("ok");
						socket.getOutputStream().write(request);
						break;
					default:
						throw new UnsupportedOperationException("Unknown command: " + command);
				}
			}
			catch(Exception ex)
			{
				StringWriter stack = new StringWriter();
				ex.printStackTrace(new PrintWriter(stack));

				io.writeLine("error");
				io.writeLine(StringUtils.encodeUrl(ex.getClass().getName()));
				io.writeLine(StringUtils.encodeUrl(String.valueOf(ex.getMessage())));
				io.writeLine(StringUtils.encodeUrl(stack.toString()));
				socket.shutdownOutput();
				socket.getInputStream().transferTo(OutputStream.nullOutputStream());
			}
		}
		catch(IOException ex)
		{
			Log.warning("WinConnector stand-in connection failed", ex);
		}
	}
}
