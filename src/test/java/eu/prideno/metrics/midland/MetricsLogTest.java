/*
 * Turns on midland metrics with prefix "dgs.t.h" and service "svc", adds values of each metric
 * kind, and checks that MetricsLog.write leaves the running slot out but writes every finished
 * slot as "name value slot" lines.
 */
package eu.prideno.metrics.midland;

import static org.junit.jupiter.api.Assertions.*;

import eu.prideno.metrics.Metrics;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class MetricsLogTest {

	@Test
	void writesFinishedSlotsToLog() throws Exception {
		File log = new File("Metrics/midland.log");
		log.delete();
		Metrics.setPrefix("dgs.t.h", "svc");
		Metrics.enableMidland();
		// Taken before the values are added, so the expected lines carry this slot.
		long slot = MetricsLog.slotNow();
		Metrics.addAverage("lat", 10);
		Metrics.addAverage("lat", 21);
		Metrics.addMax("peak", 7);
		Metrics.addMax("peak", 3);
		Metrics.addSumNoSvc("bytes", 5);
		Metrics.addTickNoSvc("bytes");
		Metrics.addSwitch("up", true);
		// A switch set true and then false in one slot is still reported as 1.
		Metrics.addSwitch("up", false);
		Metrics.addSwitchNoSvc("down", false);
		Metrics.addTick("hits");
		// The space and slash in the name become underscores in the log, giving "bad_name_x".
		Metrics.addSum("bad name/x", 3);

		MetricsLog.write(slot); // the running slot is not finished yet
		assertFalse(log.exists() && Files.readString(log.toPath()).contains("svc.lat"));

		// Long.MAX_VALUE as the limit makes every slot count as finished.
		MetricsLog.write(Long.MAX_VALUE);
		String text = Files.readString(log.toPath());
		for (String line : new String[] {"svc.lat 15 ", "svc.peak 7 ", "bytes 6 ", "svc.up 1 ", "down 0 ", "svc.hits 1 ", "svc.bad_name_x 3 "})
			assertTrue(text.contains("dgs.t.h." + line + slot + "\n"), text);
	}
}
