/*
 * Checks that PIDFile.create replaces a file's content with this process id, and that PIDFile.main
 * writes an executable ui-kill.sh holding "kill -9 <pid>".
 */
package eu.prideno.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PIDFileTest {

	@Test
	void pidFileAndKillScript(@TempDir File dir) throws Exception {
		String pid = String.valueOf(ProcessHandle.current().pid());
		File file = new File(dir, "pidfile");
		// Prefilled so the check below shows the old content is replaced, not appended to.
		Files.writeString(file.toPath(), "older content");
		PIDFile.create(file);
		assertEquals(pid, Files.readString(file.toPath()));

		// The script goes to the working directory, not the temporary one, so it is deleted by
		// hand.
		File script = new File("ui-kill.sh");
		try {
			PIDFile.main(new String[0]);
			assertEquals("kill -9 " + pid, Files.readString(script.toPath()));
			assertTrue(script.canExecute());
		} finally {
			script.delete();
		}
	}
}
