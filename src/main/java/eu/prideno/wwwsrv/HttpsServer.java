/*
 * TLS counterpart of the plain HTTP server: the accept thread takes SSL sockets and passes each
 * one to the executor. On the pool thread the handshake is completed before the exchange is
 * created and dispatched through the path map and request filter. A failed handshake is logged as
 * a warning and the socket is closed without building an exchange. The listening socket comes from
 * the JSSE default factory and is then set up by SSLContext.configure with the supplied or default
 * context.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.logging.Log;
import eu.prideno.common.net.SSLContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class HttpsServer implements Server {
	/**
	 * Compile-time switch for the warning logged on each failed handshake.
	 */
	private static final boolean SHOW_SSL_REJECTIONS = true; 
	private final InetSocketAddress address;
	private final RequestFilter requestFilter;
	
	private final ExecutorService executor;
	private final BaseWebServer server;
	private final SSLServerSocket sslServerSocket;
	private final SSLContext sslContext;
	private final PathMap handlerPathMap = new PathMap();

	public HttpsServer(SSLContext sslContext, BaseWebServer server, InetSocketAddress inetAddress)throws IOException {
		this(sslContext, server, inetAddress, Executors.newFixedThreadPool(4));
	}

	public HttpsServer(SSLContext sslContext, BaseWebServer server, InetSocketAddress inetAddress, RequestFilter requestFilter)throws IOException {
		this(sslContext, server, inetAddress, requestFilter, Executors.newFixedThreadPool(4));
	}
	
	public HttpsServer(SSLContext sslContext,BaseWebServer server, InetSocketAddress inetAddress, ExecutorService executor) throws IOException {
		this(sslContext, server, inetAddress, null,  executor);
	}
	
	public HttpsServer(SSLContext sslContext, BaseWebServer server, InetSocketAddress inetAddress, RequestFilter requestFilter, ExecutorService executor) throws IOException {
		this.address = inetAddress;
		this.executor = executor;
		this.requestFilter = requestFilter;
		// A null context falls back to SSLContext.getDefault() of the project's own SSLContext
		// class.
		this.sslContext = sslContext == null ? SSLContext.getDefault() : sslContext;
		this.server = server;
		SSLServerSocketFactory factory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
		// A backlog of 0 selects the implementation's default queue length.
		sslServerSocket = (SSLServerSocket) factory.createServerSocket(inetAddress.getPort(), 0, inetAddress.getAddress());
		
		// Applied in the constructor, so the socket is configured before the accept thread can
		// run.
		SSLContext.configure(sslServerSocket, this.sslContext);
	}
	
	@Override
	public void createContext(String httpContext, GenericHandler handler) {
		handler.setCompatibleContexts(handlerPathMap);
		handlerPathMap.put(httpContext.replace("~/", server.getAddrBase()), handler);
	}
	
	final Thread serverThread = new Thread() {
		
		@Override
		public void run() {
			try {
				while (true) {
					SSLSocket socket = (SSLSocket) sslServerSocket.accept();
					executor.submit(() -> {
							try{
								// The handshake runs on the pool thread rather than the accept
								// thread, so a slow client handshake does not hold up accepting
								// other connections.
								socket.startHandshake();
							}
							catch(IOException ex0){
								if(SHOW_SSL_REJECTIONS) Log.warning("Connection rejected due to SSL error. Socket info: " + socket.toString());
								try{
									socket.close();
								}
								catch(IOException ex2){
								}
								// Returning ends only this task, and the accept loop keeps
								// running.
								return;
							}
							try{
								process(socket);
							}
							catch (IOException ex1) {
								Log.error(ex1);
							}
						});					
				}
			} catch (Exception e) {
				// Any exception from accept or submit ends the loop and is logged here. That
				// includes the exception raised when stop closes the socket, and a rejection by
				// the shut-down executor.
				Log.error("Top level socket error", e);
			}
		}
	};
	
	@Override
	public void start() {
		serverThread.start();
	}
	
	@Override
	public void stop() throws IOException {
		sslServerSocket.close();
		// shutdown lets tasks already submitted finish but refuses new ones.
		executor.shutdown();
	}
	
	private void process(SSLSocket socket) throws IOException {
		try {
			BaseHttpExchange exchange = server.createHttpExchange(socket);
			exchange.processRequest(handlerPathMap, requestFilter);
		} catch (Exception clientError) {
			throw new IOException("Exchange processing error", clientError);
		}
		
	}
	
	@Override
	public void close() throws Exception {
		stop();
		
	}
}
