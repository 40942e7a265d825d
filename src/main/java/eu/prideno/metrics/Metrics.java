/*
 * Forwards each metric call to the Graphite and Midland backends, each only when its flag is set
 * by the matching enable method. The prefixes are passed to a backend only in its enable call, so
 * setPrefix must run first to take effect there. For Graphite, a switch is stored as a maximum of
 * 0 or 1, so a slot reads 1 if any sample was true, and a tick is a sum of 1. The NoSvc variants
 * leave out the service part of the name.
 */
package eu.prideno.metrics;

import eu.prideno.metrics.graphite.GraphiteMetricsLog;
import eu.prideno.metrics.midland.MetricsLog;

public class Metrics
{
	static boolean midland = false;
	static boolean graphite = false;
	
	static String prefix = "dgs.dev.unset";
	static String svcPrefix = "unset";
	
	public static void enableMidland()
	{
		midland = true;
		
		MetricsLog.start(prefix, svcPrefix);
	}
	
	public static void enableGraphite()
	{
		graphite = true;
		
		GraphiteMetricsLog.start(prefix, svcPrefix);
	}

	public static void addAverage(String name, long value)
	{
		if(graphite) GraphiteMetricsLog.addAverage(name, value);
		if(midland)  MetricsLog.addAverage(name, value);
	}
	
	static void addAverageNoSvc(String name, long value)
	{
		if(graphite) GraphiteMetricsLog.addAverageNoSvc(name, value);
		if(midland)  MetricsLog.addAverageNoSvc(name, value);
	}

	public static void addMax(String name, long value)
	{
		if(graphite) GraphiteMetricsLog.addMax(name, value);
		if(midland)  MetricsLog.addMax(name, value);
	}
	
	static void addMaxNoSvc(String name, long value)
	{
		if(graphite) GraphiteMetricsLog.addMaxNoSvc(name, value);
		if(midland)  MetricsLog.addMaxNoSvc(name, value);
	}

	public static void addSum(String name, long value)
	{
		if(graphite) GraphiteMetricsLog.addSum(name, value);
		if(midland)  MetricsLog.addSum(name, value);
	}
	
	public static void addSumNoSvc(String name, long value)
	{
		if(graphite) GraphiteMetricsLog.addSumNoSvc(name, value);
		if(midland)  MetricsLog.addSumNoSvc(name, value);
	}

	public static void addSwitch(String name, boolean value)
	{
		if(graphite) GraphiteMetricsLog.addMax(name, value ? 1 : 0);
		if(midland)  MetricsLog.addSwitch(name, value);
	}
	
	public static void addSwitchNoSvc(String name, boolean value)
	{
		if(graphite) GraphiteMetricsLog.addMaxNoSvc(name, value ? 1 : 0);
		if(midland)  MetricsLog.addSwitchNoSvc(name, value);
	}

	public static void addTick(String name)
	{
		if(graphite) GraphiteMetricsLog.addSum(name, 1);
		if(midland)  MetricsLog.addTick(name);
	}

	public static void addTickNoSvc(String name)
	{
		if(graphite) GraphiteMetricsLog.addSumNoSvc(name, 1);
		if(midland) MetricsLog.addTickNoSvc(name);
	}
	
	/**
	 * Only changes the stored values; backends already started keep the prefixes they were given.
	 */
	public static void setPrefix(String prefix, String svcPrefix)
	{
		Metrics.prefix = prefix;
		Metrics.svcPrefix = svcPrefix;
	}
	
	public static void setPrefix(String cmctx, String grid, String hostName, String service)
	{
		setPrefix(buildPrefix(cmctx, grid, hostName), service);
	}

	/**
	 * For example, "a", "b" and "c" give "a.b.c".
	 */
	public static String buildPrefix(String cmctx, String grid, String hostName)
	{
		return cmctx + "." + grid + "." + hostName;
	}
}
