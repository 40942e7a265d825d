package com.jezhumble.javasysmon;

/*
 * Stands in for MemoryStats of javasysmon (com.jezhumble.javasysmon): free and total bytes
 * as JavaSysMon reads them from /proc/meminfo.
 */
public class MemoryStats
{
	private final long freeBytes;
	private final long totalBytes;

	MemoryStats(long freeBytes, long totalBytes)
	{
		this.freeBytes = freeBytes;
		this.totalBytes = totalBytes;
	}

	public long getFreeBytes()
	{
		return freeBytes;
	}

	public long getTotalBytes()
	{
		return totalBytes;
	}
}
