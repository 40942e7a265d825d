/*
 * Collects named metrics in memory in one-minute time slots and appends finished slots to
 * Metrics/midland.log. Callers record averages, maxima, sums, switches and ticks. The plain
 * variants put the service prefix before the name, and the NoSvc variants do not. Every update and
 * every flush synchronizes on BUFFERS. start sets the prefixes and schedules write every 60
 * seconds on a single background thread. That thread flushes all slots that started before the
 * current one. Before start, values still collect under the "unset." prefixes.
 */
package eu.prideno.metrics.midland;

import eu.prideno.common.logging.Log;
import eu.prideno.common.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MetricsLog
{
	/**
	 * Slot width; slot keys are epoch seconds rounded down to a multiple of this.
	 */
	private static final long TIME_SLOT_SIZE_SECONDS = 60;

	private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Maps each metric name to its accumulators, keyed by slot start in epoch seconds; the inner
	 * TreeMap keeps slots in ascending order, so headMap yields the finished ones.
	 */
	private static final TreeMap<String, TreeMap<Long, ValueForTimeSlot>> BUFFERS = new TreeMap<>();
	private static final File LOG_FILE = new File("Metrics", "midland.log");

	private static String machinePrefix = "dgs.dev.unset.";
	private static String servicePrefix = "unset.";

	/**
	 * Accumulator for one name in one slot: result is the number that gets written, while value
	 * and count feed it according to the aggregation.
	 */
	private static class ValueForTimeSlot
	{
		long result = 0;
		long value = 0;
		long count = 0;
	}

	/**
	 * Turns later calls to start into no-ops, so the first prefixes and the single schedule are
	 * kept.
	 */
	private static boolean started = false;
	public static void start(String machinePrefix, String servicePrefix)
	{
		if(started)
			return;

		started = true;

		MetricsLog.machinePrefix = StringUtils.ensureEndsWith(machinePrefix, ".");
		MetricsLog.servicePrefix = StringUtils.ensureEndsWith(servicePrefix, ".");

		// The first run comes one minute after start, and each later run comes one minute after
		// the previous one ends; each run writes every slot that started before the current one.
		EXECUTOR_SERVICE.scheduleWithFixedDelay(() -> write(slotNow()), TIME_SLOT_SIZE_SECONDS, TIME_SLOT_SIZE_SECONDS, TimeUnit.SECONDS);
	}

	static long slotNow()
	{
		// Integer division rounds down to the slot start: 1000000125000 ms gives 1000000125 s,
		// which becomes 1000000080.
		return System.currentTimeMillis() / 1000 / TIME_SLOT_SIZE_SECONDS * TIME_SLOT_SIZE_SECONDS;
	}

	public static void addAverage(String name, long value)
	{
		addAverageNoSvc(servicePrefix + name, value);
	}

	public static void addAverageNoSvc(String name, long value)
	{
		synchronized(BUFFERS)
		{
			ValueForTimeSlot vfts = forSlot(name);
			vfts.value += value;
			vfts.count += 1;
			// The running mean is cut off by integer division: the values 3 and 4 give value 7,
			// count 2 and result 3.
			vfts.result = vfts.value / vfts.count;
		}
	}

	public static void addMax(String name, long value)
	{
		addMaxNoSvc(servicePrefix + name, value);
	}

	public static void addMaxNoSvc(String name, long value)
	{
		synchronized(BUFFERS)
		{
			ValueForTimeSlot vfts = forSlot(name);
			// The count check makes the first value in a slot count even when it is negative,
			// because value starts at 0.
			if(value > vfts.value || vfts.count == 0)
				vfts.value = value;

			vfts.count += 1;
			vfts.result = vfts.value;
		}
	}

	public static void addSum(String name, long value)
	{
		addSumNoSvc(servicePrefix + name, value);
	}

	public static void addSumNoSvc(String name, long value)
	{
		synchronized(BUFFERS)
		{
			ValueForTimeSlot vfts = forSlot(name);
			vfts.value += value;
			vfts.count += 1;
			vfts.result = vfts.value;
		}
	}

	/**
	 * Records true as 1 through the max aggregation, so the slot shows 1 if the switch was on at
	 * any point in it.
	 */
	public static void addSwitch(String name, boolean value)
	{
		addMax(name, value ? 1 : 0);
	}

	public static void addSwitchNoSvc(String name, boolean value)
	{
		addMaxNoSvc(name, value ? 1 : 0);
	}

	/**
	 * Adds 1 through the sum aggregation, so the slot shows how many ticks fell in it.
	 */
	public static void addTick(String name)
	{
		addSum(name, 1);
	}

	public static void addTickNoSvc(String name)
	{
		addSumNoSvc(name, 1);
	}

	private static ValueForTimeSlot forSlot(String name)
	{
		// Creates the name's slot map and the current slot's accumulator on first use; every
		// caller holds the BUFFERS lock.
		return BUFFERS.computeIfAbsent(name, n -> new TreeMap<>()).computeIfAbsent(slotNow(), s -> new ValueForTimeSlot());
	}

	/**
	 * Appends the values of the slots before the given one to the log and forgets them.
	 */
	static void write(long beforeSlot)
	{
		StringBuilder lines = new StringBuilder();

		synchronized(BUFFERS)
		{
			BUFFERS.forEach((name, slots) -> {
				// headMap is a live view, so clearing it removes those slots from the name's map;
				// the current slot stays and keeps collecting values.
				SortedMap<Long, ValueForTimeSlot> finished = slots.headMap(beforeSlot);
				// Writes one line per slot with the machine prefix, the sanitized name, the result
				// and the slot start, for example "dgs.dev.unset.unset.hits 4 1000000080".
				finished.forEach((slot, vfts) -> lines.append(machinePrefix).append(StringUtils.sanitizeToAlfanumeric(name, new char[]{'-', '.'})).append(' ').append(vfts.result).append(' ').append(slot).append('\n'));
				finished.clear();
			});
		}

		// File I/O happens outside the lock, so recording threads don't wait on the disk; when no
		// slot has finished, nothing is written.
		if(lines.length() == 0)
			return;

		try
		{
			LOG_FILE.getParentFile().mkdirs();
			Files.write(LOG_FILE.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch(IOException ex)
		{
			// The lines are dropped here, because their slots were already cleared from BUFFERS.
			Log.warning("Metrics could not be written to " + LOG_FILE, ex);
		}
	}
}
