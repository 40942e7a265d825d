package com.jezhumble.javasysmon;

/*
 * Stands in for CpuTimes of javasysmon (com.jezhumble.javasysmon): the CPU times
 * JavaSysMon.cpuTimes() reads from /proc/stat, in milliseconds.
 */
public class CpuTimes
{
	private final long idleMillis;
	private final long totalMillis;

	CpuTimes(long idleMillis, long totalMillis)
	{
		this.idleMillis = idleMillis;
		this.totalMillis = totalMillis;
	}

	public long getTotalMillis()
	{
		return totalMillis;
	}

	// share of the time since the previous reading the CPUs were busy, 0 to 1
	public float getCpuUsage(CpuTimes previous)
	{
		return 1f - (float) (idleMillis - previous.idleMillis) / (totalMillis - previous.totalMillis);
	}
}
