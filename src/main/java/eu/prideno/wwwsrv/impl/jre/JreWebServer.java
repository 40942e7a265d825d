package eu.prideno.wwwsrv.impl.jre;

import eu.prideno.wwwsrv.BaseHttpExchange;
import eu.prideno.wwwsrv.BaseWebServer;

import java.net.Socket;

// Base web server class that uses pure Java SE API
public abstract class JreWebServer extends BaseWebServer
{

	/**
	 * Each accepted socket gets its own exchange bound to this server.
	 */
	@Override
	protected BaseHttpExchange createHttpExchange(Socket socket)
	{
		return new JreHttpExchange(this, socket);
	}

	

}
