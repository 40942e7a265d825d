package eu.prideno.example;

import eu.prideno.wwwsrv.HandlerClassRepository;
import eu.prideno.wwwsrv.impl.jre.JrePreparedWebServer;

import java.io.IOException;
import java.net.InetSocketAddress;

// The library's one short example: its pages live in the www/ folder of this package
public class ExampleServer extends JrePreparedWebServer
{
	public ExampleServer()
	{
		// The package is handed to the server, and the pages are served from the www/ folder of
		// this package.
		super(ExampleServer.class.getPackage());
	}

	@Override
	protected void listClasses(HandlerClassRepository classes)
	{
		// Classes added after this call go under the "action" scope, which puts Greeting at
		// /action/greeting/.
		classes.setCurrentScope("action");
		classes.add(Greeting.class);
	}

	public static void main(String[] args) throws IOException
	{
		// A port argument that is not numeric throws NumberFormatException.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new ExampleServer().startHttp(new InetSocketAddress("127.0.0.1", port));
	}
}
