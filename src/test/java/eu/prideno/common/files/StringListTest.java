package eu.prideno.common.files;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class StringListTest {

	@Test
	void nameValueLines() {
		StringList sl = new StringList();
		sl.setBreakLine("; ");
		sl.setText("a=1; Session_Id=x=y; flag");
		assertEquals(List.of("a=1", "Session_Id=x=y", "flag"), sl);
		assertEquals("x=y", sl.getValue("session_id"));
		assertNull(sl.getValue("flag"));
		assertEquals("flag", sl.getName(2));
		assertEquals("", sl.getValueFromIndex(2));
		sl.setValue("A", "2");
		sl.setValue("b", "3");
		assertEquals("A=2; Session_Id=x=y; flag; b=3", sl.getText());

		Map<String, String> m = sl.map(StringListDuplicateAction.Replace, StringListEmptyValueAction.Ignore, true);
		assertEquals(3, m.size());
		assertEquals("2", m.get("a"));
		assertEquals("", sl.map(StringListDuplicateAction.Replace, StringListEmptyValueAction.AddEmpty, true).get("FLAG"));
	}

	@Test
	void streams() throws Exception {
		StringList sl = new StringList();
		sl.loadFromStream(new ByteArrayInputStream("k=\u017c\r\nk=2\n\nlast\n".getBytes(StandardCharsets.UTF_8)));
		assertEquals(List.of("k=\u017c", "k=2", "", "last"), sl);
		assertEquals("2", sl.map(StringListDuplicateAction.Replace, StringListEmptyValueAction.AddEmpty, false).get("k"));
		sl.setBreakLine("\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sl.saveToStream(out);
		assertEquals("k=\u017c\nk=2\n\nlast", out.toString(StandardCharsets.UTF_8));
	}
}
