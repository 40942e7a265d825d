/*
 * Plain-socket HTTP server with a single accept thread that hands each connection to the executor.
 * There, the BaseWebServer builds an exchange, which is dispatched through the shared path map and
 * the optional request filter. Contexts registered with createContext go into that path map. stop
 * closes the listening socket, which makes accept throw and ends the loop, then shuts down the
 * executor.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.logging.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpServer implements Server {

	private final InetSocketAddress address;
	private final ServerSocket serverSocket;
	private final RequestFilter requestFilter;
	private final ExecutorService executor;
	private final BaseWebServer server;

	PathMap handlerPathMap = new PathMap();

	public HttpServer(BaseWebServer server, InetSocketAddress inetAddress) throws IOException {
		// Uses four worker threads by default, and with no filter argument the filter is null.
		this(server, inetAddress, Executors.newFixedThreadPool(4));
	}

	public HttpServer(BaseWebServer server, RequestFilter requestFilter, InetSocketAddress inetAddress) throws IOException {
		this(server, inetAddress, requestFilter, Executors.newFixedThreadPool(4));
	}
	
	public HttpServer(BaseWebServer server, InetSocketAddress inetAddress, ExecutorService executor) throws IOException {
		this(server, inetAddress, null, executor);
	}

	public HttpServer(BaseWebServer server, InetSocketAddress inetAddress, RequestFilter requestFilter, ExecutorService executor) throws IOException {
		this.address = inetAddress;
		this.executor = executor;
		this.server = server;
		this.requestFilter = requestFilter;
		// A backlog of 0 makes ServerSocket use its implementation's default queue length.
		this.serverSocket = new ServerSocket(inetAddress.getPort(), 0, inetAddress.getAddress());
	}
	
	@Override
	public void createContext(String httpContext, GenericHandler handler) {
		handler.setCompatibleContexts(handlerPathMap);
		// A "~/" in the context path is replaced by the server's address base before registration.
		// The handler also receives the whole path map.
		handlerPathMap.put(httpContext.replace("~/", server.getAddrBase()), handler);
	}

	final Thread serverThread = new Thread() {
		
		@Override
		public void run() {
			try {
				// Only an IOException from accept, such as the one raised after stop closes the
				// socket, leaves this loop.
				while (true) {
					Socket socket = serverSocket.accept();

					executor.submit(new Runnable() {
						
						@Override
						public void run() {
							try {
								// Runs on a pool thread, so the accept loop goes straight back to
								// waiting for the next connection.
								process(socket);
							} catch (IOException ex) {
								Log.error("Top level processing exception", ex);
							}
						}
					});					
				}
			} catch (IOException e) {
				// server socket closed
			}
		}
	};

	@Override
	public void start() {
		// A Thread can be started only once, so a second call to start throws
		// IllegalThreadStateException.
		serverThread.start();
	}

	@Override
	public void stop() throws IOException {
		serverSocket.close();
		// shutdown lets tasks already submitted finish but accepts no new ones.
		executor.shutdown();
	}

	private void process(Socket socket) throws IOException {
		try {
			BaseHttpExchange exchange = server.createHttpExchange(socket);
			exchange.processRequest(handlerPathMap, requestFilter);
		} catch (Exception clientError) {
			// The error is wrapped so the pool task logs it as a top-level processing exception.
			throw new IOException("Exchange processing error", clientError);
		}
		
	}

	@Override
	public void close() throws Exception {
		stop();
		
	}
}
