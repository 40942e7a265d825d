package com.jezhumble.javasysmon;

/*
 * Stands in for JavaSysMon of javasysmon (com.jezhumble.javasysmon): the served artifact
 * lacks physicalWithBuffersAndCached(). Only the members HostMonitoring and PIDFile call,
 * read from Linux /proc.
 */

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class JavaSysMon
{
	// USER_HZ, the unit of the times in /proc/stat
	private static final long JIFFIES_PER_SECOND = 100;

	public String osName()
	{
		return System.getProperty("os.name");
	}

	public int currentPid()
	{
		return (int) ProcessHandle.current().pid();
	}

	public MemoryStats physical()
	{
		Map<String, Long> info = memInfo();
		return new MemoryStats(info.get("MemFree"), info.get("MemTotal"));
	}

	public MemoryStats swap()
	{
		Map<String, Long> info = memInfo();
		return new MemoryStats(info.get("SwapFree"), info.get("SwapTotal"));
	}

	public MemoryStats physicalWithBuffersAndCached()
	{
		Map<String, Long> info = memInfo();
		return new MemoryStats(info.get("MemFree") + info.get("Buffers") + info.get("Cached"), info.get("MemTotal"));
	}

	public CpuTimes cpuTimes()
	{
		// cpu  user nice system idle iowait irq softirq steal guest guest_nice
		String[] fields = readLines("/proc/stat")[0].trim().split("\\s+");
		long total = 0;
		for(int i = 1; i <= Math.min(8, fields.length - 1); i++)
			total += Long.parseLong(fields[i]);

		return new CpuTimes(Long.parseLong(fields[4]) * 1000 / JIFFIES_PER_SECOND, total * 1000 / JIFFIES_PER_SECOND);
	}

	public ProcessInfo[] processTable()
	{
		return Arrays.stream(new File("/proc").listFiles(f -> f.isDirectory() && f.getName().matches("\\d+")))
			.map(dir -> new ProcessInfo(Integer.parseInt(dir.getName())))
			.toArray(ProcessInfo[]::new);
	}

	// /proc/meminfo values in bytes, by name ("MemTotal:  16318668 kB")
	private static Map<String, Long> memInfo()
	{
		Map<String, Long> info = new HashMap<>();
		for(String line : readLines("/proc/meminfo"))
		{
			String[] parts = line.split(":?\\s+");
			info.put(parts[0], Long.parseLong(parts[1]) * (parts.length > 2 ? 1024 : 1));
		}
		return info;
	}

	private static String[] readLines(String path)
	{
		try
		{
			return Files.readAllLines(Paths.get(path)).toArray(new String[0]);
		}
		catch(IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
	}
}
