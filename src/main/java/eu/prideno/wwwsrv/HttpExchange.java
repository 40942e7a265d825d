package eu.prideno.wwwsrv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One request and its response. Method, URI, addresses and request headers come from
 * HttpExchangeBasis.
 */
public interface HttpExchange extends HttpExchangeBasis {
	void close();
	
	BaseWebServer getWebServer();

	InputStream getRequestBody();
	OutputStream getResponseBody();

	boolean isSent();
	
	String getRequestContentType();
	
	//#description: Returns path to currently accessible folder with server documents, without any virtual context prefixes (like /xapi), including http prefix (like http:/ or file:/)
	Path getHttpContext();
	
	/**
	 * The result is a Headers map, so lookups ignore the case of names.
	 */
	Headers getResponseHeaders();
	
	void sendResponse(int code, String status) throws IOException;
	
	void sendResponse(int code, String status, String contentType, long length, InputStream is,
			boolean base64) throws IOException;
	
	void sendResponse(int code, String status, String contentType, String data) throws IOException;
	
	//#description: Change status to something different than 200-OK. A text label is expected.
	void setStatus(String statusText);
	
	//#description: Sets a view object with name, that can be accessed during building the response at data components or instead of data component by fragment components;
	void setViewObject(String name, Object object);
	
	//#description: Gets view object that was earlier set by setViewObject method.
	Object getViewObject(String name);

	String getPeerInfo();

	String getDocument();
}
