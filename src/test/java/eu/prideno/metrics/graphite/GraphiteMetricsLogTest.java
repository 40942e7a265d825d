/*
 * Uses a local ServerSocket as the carbon receiver and points GraphiteMetricsLog at it. The test
 * adds metrics of each kind, forces their slots to count as finished, and runs the private
 * per-minute send by reflection, reading the plaintext lines that arrive. It then points the log
 * at a closed port so that two .mcache files pile up, reconnects, and checks that the cached slots
 * are sent and their files removed. Last, it replaces the Metrics folder with a plain file and
 * checks that live slots still go out. The static BUFFERS, the Metrics prefix and the Metrics
 * folder on disk are shared across these steps.
 */
package eu.prideno.metrics.graphite;

import static org.junit.jupiter.api.Assertions.*;

import eu.prideno.metrics.Metrics;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

class GraphiteMetricsLogTest {

	// moves the buffered values one slot back, so they count as finished, and runs the per-minute send
	@SuppressWarnings("unchecked")
	static void processFinishedSlots() throws Exception {
		Field f = GraphiteMetricsLog.class.getDeclaredField("BUFFERS");
		f.setAccessible(true);
		for (GraphiteMetricsBuffer b : ((Map<String, GraphiteMetricsBuffer>) f.get(null)).values()) {
			TreeMap<Long, GraphiteMetricsBuffer.ValueForTimeSlot> moved = new TreeMap<>();
			// Each value's slot is lowered by 60 and stored under its new key, so a value in the
			// running slot S lands at S - 60.
			b.slots.values().forEach(v -> moved.put(v.slot -= 60, v));
			b.slots = moved;
		}
		// process is private, so it is called directly instead of waiting for the per-minute
		// schedule.
		Method m = GraphiteMetricsLog.class.getDeclaredMethod("process");
		m.setAccessible(true);
		m.invoke(null);
	}

	/**
	 * Accepts one connection and reads lines until every wanted string has appeared; the 5 s read
	 * timeout makes a missing line fail with a SocketTimeoutException instead of hanging.
	 */
	static String readUntil(ServerSocket carbon, String... wanted) throws Exception {
		try (Socket s = carbon.accept()) {
			s.setSoTimeout(5000);
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
			StringBuilder text = new StringBuilder();
			while (!java.util.Arrays.stream(wanted).allMatch(w -> text.indexOf(w) >= 0))
				text.append(r.readLine()).append('\n');
			return text.toString();
		}
	}

	@Test
	void sendsSlotsAndCachesWhileCarbonIsAway() throws Exception {
		File dir = new File("Metrics");
		// Stale cache files from earlier runs are removed so the file count checked later starts
		// at zero; listFiles gives null when Metrics does not exist.
		File[] old = dir.listFiles((d, n) -> n.endsWith(".mcache"));
		if (old != null)
			for (File f : old)
				f.delete();
		Metrics.setPrefix("dgs.t.h", "svc");
		Metrics.enableGraphite();
		try (ServerSocket carbon = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			GraphiteMetricsConnection live = new GraphiteMetricsConnection("127.0.0.1", carbon.getLocalPort());
			GraphiteMetricsLog.setConnection(live);
			// The expected slot is one slot back, matching the shift done in processFinishedSlots.
			long slot = GraphiteMetricsLog.carbonSlotNow() - 60;
			Metrics.addAverage("lat", 10);
			// Average of 10 and 21 is 15.5, reported as 15; max of 7 and 3 is 7; a true switch
			// gives 1 and a false one 0; a sum of 5 plus one tick gives 6, under a name without
			// the "svc" part.
			Metrics.addAverage("lat", 21);
			Metrics.addMax("peak", 7);
			Metrics.addMax("peak", 3);
			Metrics.addSwitch("on", true);
			Metrics.addSwitch("off", false);
			Metrics.addSumNoSvc("bytes", 5);
			Metrics.addTickNoSvc("bytes");
			processFinishedSlots();
			// Reading goes on until the heartbeat line appears as well.
			String text = readUntil(carbon, "svc.heartbeat.online 60 ");
			for (String line : new String[] {"svc.lat 15 ", "svc.peak 7 ", "svc.on 1 ", "svc.off 0 ", "bytes 6 "})
				assertTrue(text.contains("dgs.t.h." + line + slot + "\n"), text);

			int away;
			// The port is taken from a socket that is closed at once, so connections to it are
			// refused.
			try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
				away = s.getLocalPort();
			}
			GraphiteMetricsLog.setConnection(new GraphiteMetricsConnection("127.0.0.1", away));
			Metrics.addAverage("lat", 30);
			processFinishedSlots();
			// Keeps the two failed sends apart in time; the check below expects one cache file for
			// each.
			Thread.sleep(10);
			Metrics.addAverage("lat", 40);
			processFinishedSlots();
			// a cache file stays until carbon took it
			assertEquals(2, dir.listFiles((d, n) -> n.endsWith(".mcache")).length);

			GraphiteMetricsLog.setConnection(new GraphiteMetricsConnection("127.0.0.1", carbon.getLocalPort()));
			Metrics.addAverage("lat", 50);
			processFinishedSlots();
			// After reconnecting, one connection carries the cached 30 and 40 along with the live
			// 50, and afterwards no cache file is left.
			readUntil(carbon, "svc.lat 30 ", "svc.lat 40 ", "svc.lat 50 ");
			assertEquals(0, dir.listFiles((d, n) -> n.endsWith(".mcache")).length);

			// a start where Metrics cannot be made a folder: no cache files to send, the slots still go out
			File aside = new File("Metrics.aside");
			// Metrics is moved aside and a plain file takes its name, so no folder can be made
			// there; the finally block restores it.
			assertTrue(dir.renameTo(aside) && dir.createNewFile());
			try {
				GraphiteMetricsLog.setConnection(new GraphiteMetricsConnection("127.0.0.1", carbon.getLocalPort()));
				// Flags cached content as waiting even though no cache file can be read.
				GraphiteMetricsLog.cachedContent = true;
				Metrics.addAverage("lat", 60);
				processFinishedSlots();
				readUntil(carbon, "svc.lat 60 ");
			} finally {
				dir.delete();
				aside.renameTo(dir);
			}
		}
	}
}
