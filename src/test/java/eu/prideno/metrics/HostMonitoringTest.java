/*
 * Turns on midland metrics and host monitoring, then keeps forcing MetricsLog.write until the log
 * holds the host disk average. It then checks the host figures for sane ranges: percentages from 0
 * to 100, positive free memory and CPU time, and more than one process.
 */
package eu.prideno.metrics;

import static org.junit.jupiter.api.Assertions.*;

import eu.prideno.metrics.midland.MetricsLog;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class HostMonitoringTest {

	/**
	 * The quoted name makes dots match literally; for example, the text "dgs.t.h.host.pcs.avg 12 "
	 * gives 12 for "host.pcs.avg".
	 */
	static long value(String text, String name) {
		Matcher m = Pattern.compile("dgs\\.t\\.h\\." + Pattern.quote(name) + " (-?\\d+) ").matcher(text);
		assertTrue(m.find(), name + " missing in " + text);
		return Long.parseLong(m.group(1));
	}

	@Test
	void reportsHostFigures() throws Exception {
		Path log = Path.of("Metrics/midland.log");
		Files.deleteIfExists(log);
		Metrics.setPrefix("dgs.t.h", "svc");
		Metrics.enableMidland();
		HostMonitoring.enable();
		// write is not public, so it is called by reflection; Long.MAX_VALUE as the limit writes
		// every buffered slot, as MetricsLogTest also relies on.
		Method write = MetricsLog.class.getDeclaredMethod("write", long.class);
		write.setAccessible(true);
		String text = "";
		// Up to 100 rounds 200 ms apart, about 20 s, for the host monitor to report its disk
		// figures.
		for (int i = 0; i < 100 && !text.contains("host.disk.freebytes.avg"); i++) {
			Thread.sleep(200);
			write.invoke(null, Long.MAX_VALUE);
			text = Files.exists(log) ? Files.readString(log) : "";
		}
		for (String pc : new String[] {"host.mem.pc.avg", "host.mpsk.pc.avg", "host.cpu.pc.avg", "host.disk.pc.avg"})
			assertTrue(value(text, pc) >= 0 && value(text, pc) <= 100, pc);
		assertTrue(value(text, "host.mem.freebytes.avg") > 0);
		// The mpsk free figure is expected to be at least the free memory figure.
		assertTrue(value(text, "host.mpsk.freebytes.avg") >= value(text, "host.mem.freebytes.avg"));
		assertTrue(value(text, "host.swap.freebytes.avg") >= 0);
		assertTrue(value(text, "host.cpu.millis.avg") > 0);
		assertTrue(value(text, "host.pcs.avg") > 1);
		assertTrue(value(text, "host.disk.freebytes.avg") > 0);
		assertTrue(value(text, "host.status.lowdisk") <= 1);
	}
}
