package com.jezhumble.javasysmon;

/*
 * Stands in for ProcessInfo of javasysmon (com.jezhumble.javasysmon): one entry of
 * JavaSysMon.processTable(), a process found as a /proc/<pid> folder.
 */
public class ProcessInfo
{
	final int pid;

	ProcessInfo(int pid)
	{
		this.pid = pid;
	}
}
