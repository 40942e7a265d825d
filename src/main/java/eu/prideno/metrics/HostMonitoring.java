/*
 * Collects host statistics on a background thread and feeds them to Metrics under names without
 * the service prefix. enable fills the shared pathToMonitor and lastValues maps once, before the
 * thread starts, so the loop only reads suppliers that already exist. Each pass logs memory, swap,
 * CPU, process count and root-disk figures, then the registered Linux readings. Names ending in
 * ".avg" are gauges, reported as read; other names are cumulative counters, reported as the growth
 * since the previous pass.
 */
package eu.prideno.metrics;

import com.jezhumble.javasysmon.CpuTimes;
import com.jezhumble.javasysmon.JavaSysMon;

import eu.prideno.common.files.FileUtils;
import eu.prideno.common.utils.ThreadUtils;
import eu.prideno.common.utils.os.OSFamily;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.function.Supplier;

public class HostMonitoring
{
	private static final boolean DEBUG = false;
	
	static Thread thread = null;

	public static void enable()
	{
		// The null check makes repeated calls no-ops, so the Linux files are scanned only once.
		if(thread != null)
			return;
		
		addLinuxStateFiles();
		
		thread = new Thread(() -> {
			JavaSysMon m = new JavaSysMon();
			// CPU usage is measured between two snapshots, so a baseline is taken here and the
			// first report comes after the 10 second wait.
			CpuTimes prevCpuTimes = m.cpuTimes();
			
			ThreadUtils.sleep(1000 * 10);
			
			while(true)
			{
				prevCpuTimes = logJavaSysMonMetrics(m, prevCpuTimes);
				logLinuxStateFiles();
				// A pass runs about every 50 seconds plus its own run time.
				ThreadUtils.sleep(1000 * 50);
			}
		}, "hwmetrics");
		
		thread.start();
	}

	private static CpuTimes logJavaSysMonMetrics(JavaSysMon m, CpuTimes prevCpuTimes)
	{
		try
		{
			long freeMem = m.physical().getFreeBytes();
			long totalMem = m.physical().getTotalBytes();
			// Integer percent used, e.g. 8 GiB total and 2 GiB free gives 6 * 100 / 8 = 75; a zero
			// total throws ArithmeticException, which skips the rest of the pass.
			Metrics.addAverageNoSvc("host.mem.pc.avg",  (totalMem - freeMem) * 100L / totalMem);
			Metrics.addAverageNoSvc("host.mem.freebytes.avg", freeMem);
			// Switches on below 100 MiB free.
			Metrics.addSwitchNoSvc("host.status.lowmem", freeMem < (100 * 1024 * 1024));
			
			freeMem = m.swap().getFreeBytes();
			totalMem = m.swap().getTotalBytes();
			// hosts without swap report a total of zero
			if(totalMem > 0)
				Metrics.addAverageNoSvc("host.swap.pc.avg",  (totalMem - freeMem) * 100L / totalMem);
			Metrics.addAverageNoSvc("host.swap.freebytes.avg", freeMem);
			
			// Kept in its own try so that a failure here does not skip the CPU and disk figures.
			try
			{
				freeMem = m.physicalWithBuffersAndCached().getFreeBytes();
				totalMem = m.physicalWithBuffersAndCached().getTotalBytes();
				Metrics.addAverageNoSvc("host.mpsk.pc.avg",  (totalMem - freeMem) * 100L / totalMem);
				Metrics.addAverageNoSvc("host.mpsk.freebytes.avg", freeMem);
			}
			catch(Exception ex)
			{
			}
			
			CpuTimes cpuTimes = m.cpuTimes();
			// getCpuUsage gives a fraction over the interval, e.g. 0.42 becomes 42.
			long cpuUsage = (long) (cpuTimes.getCpuUsage(prevCpuTimes) * 100f);
			prevCpuTimes = cpuTimes;
			Metrics.addAverageNoSvc("host.cpu.pc.avg", cpuUsage);
			Metrics.addAverageNoSvc("host.cpu.millis.avg", cpuTimes.getTotalMillis());
			Metrics.addSwitchNoSvc("host.status.highcpu", cpuUsage > 80);
			
			long processCount = m.processTable().length;
			Metrics.addAverageNoSvc("host.pcs.avg", processCount);

			File root;
			if (OSFamily.getCurrent() == OSFamily.Windows)
				root = new File("c:\\");
			else
				root = new File("/");
			
			long totalSpace = root.getTotalSpace();
			long freeSpace = root.getFreeSpace();
			
			// Same percent formula as memory; the low-disk switch below fires under 1 GiB free.
			Metrics.addAverageNoSvc("host.disk.pc.avg", (totalSpace - freeSpace) * 100L / totalSpace);
			Metrics.addAverageNoSvc("host.disk.freebytes.avg", freeSpace);
			Metrics.addSwitchNoSvc("host.status.lowdisk", freeSpace < (1024 * 1024 * 1024) );
		}
		catch(Exception ex)
		{
		}
		
		return prevCpuTimes;
	}
	
	/**
	 * Maps metric names to the suppliers that read them; lastValues keeps the previous reading of
	 * each counter name.
	 */
	private static final TreeMap<String, Supplier<Long>> pathToMonitor = new TreeMap<>();
	private static final TreeMap<String, Long> lastValues = new TreeMap<>();
	
	private static void addLinuxStateFiles()
	{
		File net = new File("/sys/class/net/");
		
		if(net.exists() && net.isDirectory())
		{
			for(File dir : net.listFiles())
			{
				if(dir.isDirectory())
				{
					File rxBytesFile = new File(dir, "statistics/rx_bytes");
					File txBytesFile = new File(dir, "statistics/tx_bytes");
					
					addIntfToMonitor(dir, rxBytesFile, txBytesFile, "eth");
					addIntfToMonitor(dir, rxBytesFile, txBytesFile, "wlan");
					addIntfToMonitor(dir, rxBytesFile, txBytesFile, "tun");
				}
			}

			// Baselines are taken only for the network counters, because they are the only entries
			// at this point and the only names not ending in ".avg".
			pathToMonitor.forEach((name, vs) -> lastValues.put(name, vs.get()));
		}
		
		File voltageFile = new File("/sys/bus/iio/devices/iio:device0/in_voltage2_raw");
		
		if(voltageFile.exists())
			pathToMonitor.put("host.power.input.mv.avg", () -> 
			{
				long v = readLinuxSysValue(voltageFile);
				
				if(v == -1)
					return -1l;
				
				// Scales the raw reading with a fixed factor and offset; a failed read is passed
				// on as -1.
				return (long)(1000.0 * v / 154.3156732891832 + 100);
			});
		
		
		File thermal = new File("/sys/class/thermal");
		
		if(!thermal.exists() || !thermal.isDirectory())
			return;

		for(File dir : thermal.listFiles())
		{
			if(dir.isDirectory())
			{
				try
				{
					// For example, a zone type "cpu_thermal" yields the name
					// host.temp.cpu.celsius.avg.
					String type = FileUtils.readString(new File(dir, "type")).trim().replace("_thermal", "");
					
					File tempFile = new File(dir, "temp");
					
					// A zone is registered only if its first reading is positive; readings are in
					// thousandths of a degree, so 45000 becomes 45, and a later failed read (-1)
					// becomes 0.
					if(tempFile.exists() && tempFile.isFile() && tempFile.canRead())
						if(readLinuxSysValue(tempFile) > 0)
							pathToMonitor.put("host.temp."+type+".celsius.avg", () ->readLinuxSysValue(tempFile) / 1000);
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	/**
	 * Returns -1 for a missing file, a read error or text that is not a number.
	 */
	private static long readLinuxSysValue(File file)
	{
		try
		{
			return Long.parseLong(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
		}
		catch(Exception ex)
		{
			return -1;
		}
	}

	private static void addIntfToMonitor(File dir, File rxBytesFile, File txBytesFile, String intfType)
	{
		if(dir.getName().startsWith(intfType))
		{
			if(rxBytesFile.exists())
				pathToMonitor.merge("host.net."+intfType+".rx.bytes", () -> readLinuxSysValue(rxBytesFile), (a, b) -> () -> a.get() + b.get());
			
			if(txBytesFile.exists())
				pathToMonitor.merge("host.net."+intfType+".tx.bytes", () -> readLinuxSysValue(txBytesFile), (a, b) -> () -> a.get() + b.get());
		}
	}

	private static void logLinuxStateFiles()
	{
		try
		{
			if(OSFamily.getCurrent() == OSFamily.Windows)
				return;
			
			pathToMonitor.forEach((name, vas) ->
				{
					try
					{
						if(name.endsWith(".avg"))
						{
							Metrics.addAverageNoSvc(name, vas.get());
						}
						else
						{
							// A counter name without a baseline throws on unboxing; the per-entry
							// catch skips it. For example, last 1,000,000 and now 1,600,000 gives
							// 600,000.
							long lastValue = lastValues.get(name);
							long value = vas.get();
							lastValues.put(name, value);
							
							// A counter that went backwards gives a negative delta.
							value -= lastValue;
							
							Metrics.addSumNoSvc(name, value);
						}
					}
					catch(Exception ex)
					{
					}
				});
		}
		catch(Exception ex)
		{
		}
	}
}
