/*
 * Wraps an input stream and, once setDataLength is called, serves at most that many bytes, then
 * reports end of stream while the underlying stream stays open. Until setDataLength is called,
 * reads pass straight through. forceClose is the only member that closes the wrapped stream.
 */
package eu.prideno.wwwsrv;

import java.io.IOException;
import java.io.InputStream;

public class HttpInputStream extends InputStream {
	public HttpInputStream(InputStream stream) {
		this.stream = stream;
	}
	InputStream stream;
	@Override
	public void close() {
		// the underlying stream stays open; only the remaining body is discarded
		useLength = true;
		length = 0;
	}
	
	@Override
	public int read() throws IOException {
		if(useLength){
			if(length <= 0) return -1;
			length--;
		}
		return stream.read();
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if(useLength){
			if(length <= 0) return -1;
			// The request is capped at the remaining count so no bytes past the body are consumed.
			// For example, with 10 bytes left, a 4096-byte read asks for at most 10.
			int r = stream.read(b, off, (int) Math.min(len, length));
			if (r > 0) length -= r;
			return r;
		}
		return stream.read(b, off, len);
	}
	
	public long getLength(){
		return length;
	}
	@Override
	public long skip(long n) throws IOException {
		if(useLength) n = Math.min(n, length); // super.skip reads through read(), which counts the length down
		return super.skip(n);
	}
	@Override
	public int available() throws IOException {
		if(useLength){ 
			// Caps the reported figure at 100000 so it fits an int. With no length limit set,
			// nothing is reported as available.
			if(length > 100000) return 100000;
			return (int)length;
		}
		return 0;
	}
	boolean useLength=false;
	long length = 0;
	
	void setDataLength(long length){
		useLength = true;
		this.length = length;
	}
	
	void forceClose() throws IOException {
		stream.close();
	}

}
