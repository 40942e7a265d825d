/*
 * Splits a multipart body into parts by searching the raw bytes for the boundary delimiter. Each
 * part's headers are parsed, and the part is handed to a callback in body order. Splitting stops
 * at the closing delimiter or at the first place where the expected structure is missing.
 */
package eu.prideno.common.mime;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

// Reads the parts of a multipart/form-data body
public class MimeFormReader {

	private final InputStream input;
	private final byte[] delimiter;

	public MimeFormReader(InputStream input, String boundary) {
		this.input = input;
		// ISO-8859-1 maps each boundary character to exactly one byte, so the delimiter can be
		// matched byte for byte against the body.
		this.delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
	}

	public void forEach(Consumer<MimeFormPart> action) throws IOException {
		// The whole body is read into memory before any splitting starts.
		byte[] data = input.readAllBytes();
		int pos = indexOf(data, delimiter, 0);
		while (pos >= 0) {
			// pos now points just past the delimiter, where either "--" (the end of the body) or
			// the line break that closes the delimiter line must follow.
			pos += delimiter.length;
			// closing delimiter "--boundary--"
			if (pos + 1 < data.length && data[pos] == '-' && data[pos + 1] == '-') return;
			// Anything between the delimiter and the first CRLF, such as padding, is skipped.
			int headersStart = indexOf(data, new byte[]{'\r', '\n'}, pos);
			if (headersStart < 0) return;
			headersStart += 2;
			// The search starts two bytes back so that a part without headers, whose delimiter
			// line's CRLF is followed directly by another CRLF, is found with empty headers. In
			// that case headersEnd lies before headersStart, and the length guard below makes the
			// header text empty.
			int headersEnd = indexOf(data, new byte[]{'\r', '\n', '\r', '\n'}, headersStart - 2);
			if (headersEnd < 0) return;
			// Any missing CRLF, blank line or next delimiter ends the loop silently; parts already
			// passed to the callback stay delivered.
			int next = indexOf(data, delimiter, headersEnd + 4);
			if (next < 0) return;
			// the CRLF before the next delimiter belongs to it
			int contentEnd = next >= 2 && data[next - 2] == '\r' && data[next - 1] == '\n' ? next - 2 : next;

			String name = null, fileName = null, type = null;
			// Header text is decoded as UTF-8, so non-ASCII file names in it come through as
			// characters.
			String headers = new String(data, headersStart, Math.max(0, headersEnd - headersStart), StandardCharsets.UTF_8);
			for (String header : headers.split("\r\n")) {
				int colon = header.indexOf(':');
				if (colon < 0) continue;
				String headerName = header.substring(0, colon).trim();
				String headerValue = header.substring(colon + 1).trim();
				if (headerName.equalsIgnoreCase("Content-Type")) {
					type = headerValue;
				} else if (headerName.equalsIgnoreCase("Content-Disposition")) {
					for (String param : headerValue.split(";")) {
						int eq = param.indexOf('=');
						if (eq < 0) continue;
						String key = param.substring(0, eq).trim();
						// Surrounding double quotes are removed from the value; a value without
						// them is kept as it is.
						String value = unquote(param.substring(eq + 1).trim());
						if (key.equalsIgnoreCase("name")) name = value;
						else if (key.equalsIgnoreCase("filename")) fileName = value;
					}
				}
			}
			// A part with no name or filename parameters gets null for them. The max guard covers
			// an empty body, where the next delimiter comes right after the blank line: contentEnd
			// then steps back into the header terminator, below the start, and the copy comes out
			// empty.
			action.accept(new MimeFormPart(name, fileName, type, Arrays.copyOfRange(data, headersEnd + 4, Math.max(headersEnd + 4, contentEnd))));
			pos = next;
		}
	}

	private static String unquote(String s) {
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) return s.substring(1, s.length() - 1);
		return s;
	}

	/**
	 * Plain forward scan that returns the first match at or after from, which is clamped to zero.
	 * It returns -1 when no match exists or the pattern is longer than what remains.
	 */
	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
