/*
 * Wraps an input stream together with its byte length, an optional content encoding and, when it
 * was opened from a file, that file. All reads, skips, available and close go to the wrapped
 * stream. The file constructor opens the file and takes its size at that moment as the length.
 */
package eu.prideno.wwwsrv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** An input stream of known length, possibly read from a file or holding encoded (e.g. gzip) content. */
public class ReadyInputStream extends InputStream {
	private final InputStream stream;
	private final long length;
	private final String contentEncoding;
	private final File file;

	public ReadyInputStream(File file) throws FileNotFoundException {
		this.stream = new FileInputStream(file);
		// The length is read once here, so later changes to the file's size are not reflected.
		this.length = file.length();
		this.contentEncoding = null;
		this.file = file;
	}

	/**
	 * For content with no encoding and no file behind it.
	 */
	public ReadyInputStream(InputStream stream, long length) {
		this(stream, length, null);
	}

	public ReadyInputStream(InputStream stream, long length, String contentEncoding) {
		this.stream = stream;
		this.length = length;
		this.contentEncoding = contentEncoding;
		this.file = null;
	}

	public long getLength() {
		return length;
	}

	public File getFile() {
		return file;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	/**
	 * mark and reset are not passed on, so they keep InputStream's default behavior and are not
	 * supported.
	 */
	@Override
	public int read() throws IOException {
		return stream.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return stream.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		return stream.skip(n);
	}

	@Override
	public int available() throws IOException {
		return stream.available();
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}
}
