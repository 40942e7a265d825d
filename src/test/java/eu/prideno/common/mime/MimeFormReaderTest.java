package eu.prideno.common.mime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class MimeFormReaderTest {

	@Test
	void parts() throws Exception {
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nza\u017c\u00f3\u0142\u0107\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nline1\r\n--X\r\n\r\n"
				+ "--XyZ--\r\n";
		List<MimeFormPart> parts = new ArrayList<>();
		new MimeFormReader(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), "XyZ").forEach(parts::add);
		assertEquals(2, parts.size());
		assertEquals("title", parts.get(0).getName());
		assertNull(parts.get(0).getFileName());
		assertEquals("za\u017c\u00f3\u0142\u0107", parts.get(0).getContent());
		assertEquals("file", parts.get(1).getName());
		assertEquals("a.txt", parts.get(1).getFileName());
		assertEquals("text/plain", parts.get(1).getType());
		assertEquals("line1\r\n--X\r\n", new String(parts.get(1).getStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
