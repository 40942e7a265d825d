/*
 * Stream helpers that read a whole stream into a string under a byte cap, or copy one stream into
 * another in 64 KiB chunks. Neither helper closes the streams it is given.
 */
package eu.prideno.common.files;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StreamUtils {

	public static String readToStringUpTo(InputStream in, int max) throws IOException {
		return readToStringUpTo(in, StandardCharsets.UTF_8, max);
	}

	public static String readToStringUpTo(InputStream in, Charset charset, int max) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			total += n;
			// The check runs before the chunk is stored, so exactly max bytes passes and one byte
			// more throws; the bytes read so far stay consumed.
			if (total > max) throw new IOException("Stream holds more than " + max + " bytes");
			bos.write(buffer, 0, n);
		}
		return new String(bos.toByteArray(), charset);
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[65536];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// The flush pushes out anything a buffered output is holding; the stream is left open for
		// the caller.
		out.flush();
	}
}
