/*
 * One decoded form part: its name, an optional file name and an optional content type, all from
 * the part headers, plus its raw bytes, which can be read as a stream or as UTF-8 text.
 */
package eu.prideno.common.mime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

// One part of a multipart/form-data body
public class MimeFormPart {

	private final String name;
	private final String fileName;
	private final String type;
	private final byte[] content;

	/**
	 * Package-private, so parts are built by the reader in this package; the byte array is kept as
	 * given.
	 */
	MimeFormPart(String name, String fileName, String type, byte[] content) {
		this.name = name;
		this.fileName = fileName;
		this.type = type;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	/** null for a plain field */
	public String getFileName() {
		return fileName;
	}

	public String getType() {
		return type;
	}

	/**
	 * Each call starts a new stream at the first byte, so the content can be read any number of
	 * times.
	 */
	public InputStream getStream() {
		return new ByteArrayInputStream(content);
	}

	/**
	 * Always decodes as UTF-8, whatever the part's Content-Type says.
	 */
	public String getContent() throws IOException {
		return new String(content, StandardCharsets.UTF_8);
	}
}
