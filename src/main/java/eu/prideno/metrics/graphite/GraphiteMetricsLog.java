/*
 * Buffers metrics per name in 60 second slots and sends finished slots to carbon from a single
 * scheduled thread. The add methods record samples in BUFFERS under its lock. process runs every
 * 45 seconds after start. It adds offline heartbeat lines for the slots that have passed and
 * drains every slot before the current one. It then sends any cached files, then the new lines.
 * Lines that cannot be sent are saved under the Metrics directory as ".mcache" files and sent on a
 * later run.
 */
package eu.prideno.metrics.graphite;

import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;
import eu.prideno.common.utils.StringUtils;
import eu.prideno.common.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

public class GraphiteMetricsLog
{
	private static final long TIME_SLOT_SIZE_SECONDS = 60;

	private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor();
	private static final TreeMap<String, GraphiteMetricsBuffer> BUFFERS = new TreeMap<>();
	private static final File METRICS_DIR = new File("Metrics");
	private static final String METRIC_CACHE_FILE_EXTENSION = ".mcache";

	private static GraphiteMetricsConnection mc;
	private static String machinePrefix = "dgs.dev.unset.";
	private static String servicePrefix = "unset.";

	static boolean debug = false;

	public static void setConnection(GraphiteMetricsConnection mc)
	{
		GraphiteMetricsLog.mc = mc;
	}

	private static void setPrefix(String machinePrefix, String servicePrefix)
	{
		GraphiteMetricsLog.machinePrefix = StringUtils.ensureEndsWith(machinePrefix, ".");
		GraphiteMetricsLog.servicePrefix = StringUtils.ensureEndsWith(servicePrefix, ".");
	}

	private static boolean started = false;
	/**
	 * Only the first call takes effect; later prefixes are ignored. The delay is counted from the
	 * end of each run.
	 */
	public static void start(String machinePrefix, String servicePrefix)
	{
		if(started)
			return;

		started = true;

		setPrefix(machinePrefix, servicePrefix);

		EXECUTOR_SERVICE.scheduleWithFixedDelay(GraphiteMetricsLog::process, 45, 45, TimeUnit.SECONDS);
	}

	static long carbonNow()
	{
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Rounds down to the slot start, e.g. 125 seconds gives 120.
	 */
	static long carbonSlotNow()
	{
		long time = System.currentTimeMillis() / 1000;
		time /= TIME_SLOT_SIZE_SECONDS;
		time *= TIME_SLOT_SIZE_SECONDS;
		return time;
	}

	public static void addAverage(String name, long value)
	{
		name = servicePrefix + name;
		long slot = carbonSlotNow();

		synchronized(BUFFERS)
		{
			GraphiteMetricsBuffer buffer = getBufferForDatapoint(name);
			buffer.addAverage(value, slot);
		}
	}
	
	public static void addAverageNoSvc(String name, long value)
	{
		long slot = carbonSlotNow();

		synchronized(BUFFERS)
		{
			GraphiteMetricsBuffer buffer = getBufferForDatapoint(name);
			buffer.addAverage(value, slot);
		}
	}

	public static void addMax(String name, long value)
	{
		name = servicePrefix + name;
		long slot = carbonSlotNow();

		synchronized(BUFFERS)
		{
			GraphiteMetricsBuffer buffer = getBufferForDatapoint(name);
			buffer.addMax(value, slot);
		}
	}
	
	public static void addMaxNoSvc(String name, long value)
	{
		long slot = carbonSlotNow();

		synchronized(BUFFERS)
		{
			GraphiteMetricsBuffer buffer = getBufferForDatapoint(name);
			buffer.addMax(value, slot);
		}
	}

	public static void addSum(String name, long value)
	{
		name = servicePrefix + name;
		long slot = carbonSlotNow();

		synchronized(BUFFERS)
		{
			GraphiteMetricsBuffer buffer = getBufferForDatapoint(name);
			buffer.addSum(value, slot);
		}
	}

	public static void addSumNoSvc(String name, long value)
	{
		long slot = carbonSlotNow();

		synchronized(BUFFERS)
		{
			GraphiteMetricsBuffer buffer = getBufferForDatapoint(name);
			buffer.addSum(value, slot);
		}
	}

	private static GraphiteMetricsBuffer getBufferForDatapoint(String name)
	{
		GraphiteMetricsBuffer buffer = BUFFERS.get(name);
		
		if(buffer == null)
		{
			buffer = new GraphiteMetricsBuffer(name);
			BUFFERS.put(name, buffer);
		}
		
		return buffer;
	}

	static String getLogLine(String name, long value, long carbonTime)
	{
		// Name characters are sanitized with '-' and '.' also allowed; the machine prefix is
		// prepended unsanitized.
		name = StringUtils.sanitizeToAlfanumeric(name, new char[]{'-', '.'});
		return machinePrefix + name + " " + value + " " + carbonTime;
	}

	static StringList slToSend = null;
	/**
	 * Starts at the slot of class load; process adds one offline line per slot from here up to the
	 * current one.
	 */
	static long lastSlotOffline = carbonSlotNow();
	/**
	 * Starts true so that files left by an earlier run are sent first.
	 */
	static boolean cachedContent = true;

	private static void process()
	{
		if(slToSend == null)
			slToSend = new StringList();

		long nowSlot = carbonSlotNow();
		while(lastSlotOffline < nowSlot)
		{
			slToSend.add(getLogLine(servicePrefix + "heartbeat.offline", TIME_SLOT_SIZE_SECONDS, lastSlotOffline));
			lastSlotOffline += TIME_SLOT_SIZE_SECONDS;
		}

		synchronized(BUFFERS)
		{
			BUFFERS.forEach((name, buffer) -> {
				buffer.applyBefore(slToSend, carbonSlotNow());
			});
		}

		boolean healthy = true;

		if(cachedContent)
		{
			healthy = sendCacheFiles();
			cachedContent = false;
		}

		// If the cached files failed, the new lines are saved without trying to send them. If
		// saving also fails, slToSend is kept, and the next run appends to it.
		if(!healthy || !sendCache(slToSend))
		{
			cachedContent = true;

			if(!saveCache(slToSend))
				return;
		}

		slToSend = null;
	}

	private static boolean sendCacheFiles()
	{
		try
		{
			if(!METRICS_DIR.exists())
				METRICS_DIR.mkdirs();

			// A null listing is treated as an empty directory.
			for(File file : Objects.requireNonNullElse(METRICS_DIR.listFiles(file -> file.getName().endsWith(METRIC_CACHE_FILE_EXTENSION)), new File[0]))
			{
				StringList list = new StringList();
				list.loadFromFile(file);
				if(!sendCache(list))
					return false;
				// A file is deleted only after it is fully sent, so a failure stops the loop and
				// leaves this and the later files for the next try.
				file.delete();
				if(debug)
					Log.debug("\033[32;1;2mSent and deleted \"" + file + "\"\033[0m");
			}

			return true;
		}
		catch (IOException ex)
		{
			Log.warning("Error while sending cached metrics data", ex);
			return false;
		}
	}

	private static boolean sendCache(StringList values)
	{
		try
		{
			for(String value : values)
			{
				// A partial send returns false, and the caller then saves or retries the whole
				// list, so lines already sent can be sent again. With no connection set, the call
				// throws, and the catch returns false.
				if(!mc.send(value))
					return false;
			}

			// Each successful batch ends with an online heartbeat for the current slot.
			return mc.send(getLogLine(servicePrefix + "heartbeat.online", TIME_SLOT_SIZE_SECONDS, carbonSlotNow()));
		}
		catch(Exception ex)
		{
			Log.warning("Metrics cache could not be send to carbon", ex);
			return false;
		}
	}

	private static boolean saveCache(StringList values)
	{
		if(values.isEmpty())
			return true;
		
		try
		{
			METRICS_DIR.mkdirs();
			// Named by the current milliseconds.
			File cache = new File(METRICS_DIR, System.currentTimeMillis() + METRIC_CACHE_FILE_EXTENSION);
			values.saveToFile(cache);

			if(debug)
				Log.debug("\033[32;1;2mSaving cache to disk for future restoring into \"" + cache + "\"\033[0m");

			return true;
		}
		catch(Exception ex)
		{
			Log.warning("Metrics cache could not be saved to disk", ex);
			return false;
		}
	}
	
	/**
	 * Demo that sends random samples once a second with debug output on.
	 */
	public static void main(String[] args)
	{
		debug = true;
		setConnection(new GraphiteMetricsConnection("carbon-1.example", 2003));
		
		start("dgs.dev.gml", "cmp-test-7");
		
		while(true)
		{
			addAverage("cpu.load", ThreadLocalRandom.current().nextInt(100));
			addSum("trx.count", ThreadLocalRandom.current().nextInt(100));
			
			ThreadUtils.sleep(1000);
		}
	}

}
