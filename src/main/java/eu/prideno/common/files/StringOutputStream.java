/*
 * In-memory byte sink whose collected bytes can be read back as UTF-8 text.
 */
package eu.prideno.common.files;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class StringOutputStream extends ByteArrayOutputStream {

	public String getString() {
		return toString(StandardCharsets.UTF_8);
	}
}
