/*
 * Holds one metric name's values grouped by time slot until they are written out. Each slot keeps
 * a running total or maximum, a sample count and the result to report. GraphiteMetricsLog calls
 * the add methods and applyBefore under its lock on the buffer map, so these methods do no locking
 * of their own.
 */
package eu.prideno.metrics.graphite;

import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;

import java.util.ArrayList;
import java.util.TreeMap;

class GraphiteMetricsBuffer
{
	String name;

	public GraphiteMetricsBuffer(String name)
	{
		this.name = name;
	}
	
	class ValueForTimeSlot
	{
		long slot = 0;
		long result = 0;
		/**
		 * Running sum for averages and sums, running maximum for maxima.
		 */
		long value = 0;
		long count = 0;
	}
	
	TreeMap<Long, ValueForTimeSlot> slots = new TreeMap<>(); 

	void addAverage(long value, long slot)
	{
		ValueForTimeSlot vfts = forSlot(slot);

		vfts.value += value;
		vfts.count += 1;
		// Integer average, e.g. samples 10 and 15 give 25 / 2 = 12.
		vfts.result = vfts.value / vfts.count;

		if(GraphiteMetricsLog.debug)
			Log.debug("\033[34mBuffered AVG metrics \"" + this.name + "\" time: " + slot + " added: " + value + " result: " + vfts.result + "\033[0m");
	}
	
	void addSum(long value, long slot)
	{
		ValueForTimeSlot vfts = forSlot(slot);
		
		vfts.value += value;
		vfts.count += 1;
		vfts.result = vfts.value;

		if(GraphiteMetricsLog.debug)
			Log.debug("\033[34mBuffered SUM metrics \"" + this.name + "\" time: " + slot + " added: " + value + " result: " + vfts.result + "\033[0m");
	}

	void addMax(long value, long slot)
	{
		ValueForTimeSlot vfts = forSlot(slot); 
		// The count check lets the first sample set the value even if it is negative, since value
		// starts at 0.
		if(value > vfts.value || vfts.count == 0)
			vfts.value = value;

		vfts.count += 1;
		vfts.result = vfts.value;

		if(GraphiteMetricsLog.debug)
			Log.debug("\033[34mBuffered MAX metrics \"" + this.name + "\" time: " + slot + " added: " + value + " result: " + vfts.result + "\033[0m");
	}

	private ValueForTimeSlot forSlot(long slot)
	{
		ValueForTimeSlot vfts = slots.get(slot);
		
		if(vfts == null)
		{
			vfts = new ValueForTimeSlot();
			vfts.slot = slot;
			slots.put(slot, vfts);
		}
		
		return vfts;
	}

	/**
	 * Emits only slots strictly before beforeSlot, leaving the current slot open for more samples.
	 * Keys are collected first and removed after the loop, because removing while iterating the
	 * map's values would throw ConcurrentModificationException.
	 */
	void applyBefore(StringList slToSend, long beforeSlot)
	{
		ArrayList<Long> al = new ArrayList<>();

		for(ValueForTimeSlot vfts : slots.values())
		{
			if(vfts.slot >= beforeSlot)
				continue;

			al.add(vfts.slot);
			slToSend.add(GraphiteMetricsLog.getLogLine(name, vfts.result, vfts.slot));

			if(GraphiteMetricsLog.debug)
				Log.debug("\033[35mApplied SUM metrics \"" + name + "\" time: " + vfts.slot + " result: " + vfts.result + "\033[0m");
		}

		for(Long slotToRemove : al)
			slots.remove(slotToRemove);
	}
}
