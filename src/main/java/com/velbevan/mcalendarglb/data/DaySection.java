/*
 * A span of days with a begin and an optional end. It tests whether a date falls inside the span
 * and counts days within it or between spans; valid needs only beginDay.
 */
package com.velbevan.mcalendarglb.data;

import java.io.Serializable;
import java.util.Calendar;

public class DaySection implements Serializable 
{
	private static final long serialVersionUID = 1L;

	public Calendar beginDay;
	public Calendar endDay;
	
	/**
	 * With no end set, the span ends period days after beginDay; period 5 reaches 5×86,400,000 ms
	 * past the begin. Both ends are inclusive.
	 */
	public boolean isContain(Calendar date, long period)
	{
		if (date == null || beginDay == null)
		{
			return false;
		}
		
		long endMillis = 0;
		if (endDay != null)
		{
			endMillis = endDay.getTimeInMillis();
		}
		else
		{
			endMillis = beginDay.getTimeInMillis() + period * 3600 * 24 * 1000; 
		}
		
		if (beginDay.getTimeInMillis() <= date.getTimeInMillis() && date.getTimeInMillis() <= endMillis)
		{
			return true;
		}		
		return false;
	}	
	public boolean isContain(Calendar date)
	{
		if (date == null || beginDay == null || endDay == null)
		{
			return false;
		}
		if (beginDay.getTimeInMillis() <= date.getTimeInMillis() && date.getTimeInMillis() <= endDay.getTimeInMillis())
		{
			return true;
		}		
		return false;
	}
	
	/**
	 * Counts inclusive days, rounded to whole days, so begin and end on consecutive days give 2.
	 * Both ends must be set.
	 */
	public long length()
	{
		long len = Math.round((endDay.getTimeInMillis() - beginDay.getTimeInMillis())/(24*3600*1000.0))+1;
		return len;
	}
	/**
	 * Days from ds's begin to this begin, plus one, rounded to whole days; a begin 28 days after
	 * ds gives 29.
	 */
	public long period(DaySection ds)
	{
		if (ds == null || ds.beginDay == null)
		{
			return 0;
		}
		long p = Math.round((beginDay.getTimeInMillis() - ds.beginDay.getTimeInMillis())/(24*3600*1000.0))+1;
		return p;
	}
	
	public boolean valid()
	{
		if(beginDay == null)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
}
