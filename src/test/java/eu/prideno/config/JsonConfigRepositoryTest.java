/*
 * Checks that JsonConfigRepository fills public fields from files in the config directory and
 * names the file after the class or a @ConfigFile annotation. It also checks that repeated calls
 * return the same instance and that field defaults stay when the test writes no file.
 */
package eu.prideno.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class JsonConfigRepositoryTest {

	public static class CommonProbeConfig {
		public String name = "default";
		public int port = 1;
	}

	@ConfigFile("common-named")
	public static class NamedProbe {
		public String name = "default";
	}

	public static class CommonAbsentConfig {
		public String name = "default";
	}

	@Test
	void readsConfigFilesOrGivesDefault() throws Exception {
		new File("config").mkdirs();
		// class name without "Config", .json tried after .config
		Files.writeString(new File("config/CommonProbe.json").toPath(), "{\"name\":\"probe\",\"port\":8080}");
		// NamedProbe's annotation names the file, and the file here has a .txt extension.
		Files.writeString(new File("config/common-named.txt").toPath(), "{\"name\":\"named\"}");
		CommonProbeConfig c = JsonConfigRepository.get(CommonProbeConfig.class);
		assertEquals("probe", c.name);
		assertEquals(8080, c.port);
		// A second get must return the very same cached object.
		assertSame(c, JsonConfigRepository.get(CommonProbeConfig.class));
		assertEquals("named", JsonConfigRepository.get(NamedProbe.class).name);
		// The test writes no file for this class, so the field initializer stays.
		assertEquals("default", JsonConfigRepository.get(CommonAbsentConfig.class).name);
	}
}
