/*
 * Static helpers that convert a Calendar to and from an integer day key y*10000+m*100+d. They also
 * count and step whole days, compare by date only and format dates for display.
 */
package com.velbevan.mcalendarglb.data;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DayUtil
{
	public static int dayLength(Calendar b, Calendar e)
	{
		// Counts 24-hour spans rounded to the nearest whole one, so a daylight saving hour between
		// two dates neither drops nor adds a day.
		int len = (int)Math.round((e.getTimeInMillis()-b.getTimeInMillis())/(1000*3600*24.0));
		return len;
	}
	/**
	 * The month is made 1-based, so month 12, date 31 ends the key in 1231, and keys sort in date
	 * order.
	 */
	public static int number(Calendar date)
	{
		int y, m, d;
		
		y = date.get(Calendar.YEAR);
		m = date.get(Calendar.MONTH)+1;
		d = date.get(Calendar.DATE);
		
		return y*10000 + 100*m + d;
	}
	
	/**
	 * Adds whole 24-hour spans of milliseconds, so the time of day carries over and a daylight
	 * saving change can shift the clock hour. A new calendar is returned.
	 */
	public static Calendar nextDay(Calendar date, long days)
	{
		if (date == null) return null;
		
		GregorianCalendar dateNext = new GregorianCalendar();
		dateNext.setTimeInMillis(date.getTimeInMillis() + days*1000*3600*24);
		return dateNext;
	}
	
	/**
	 * Reverses number: the last two digits give the date, and the two before them give the month,
	 * turned back to zero-based for Calendar.set.
	 */
	public static Calendar dateWithNumber(Integer number)
	{
		int y, m, d;
		int n = number.intValue();
		Calendar date = new GregorianCalendar();
		
		y = n/10000;
		m = (n%10000)/100 - 1;
		d = (n%10000)%100;
		
		// set keeps the current time of day, which nomalize then overwrites.
		date.set(y, m, d);
		nomalize(date);
		return date;
	}
	
	/**
	 * Uses the same key encoding as number, so times of day are ignored.
	 */
	public static int compare(Calendar d1, Calendar d2)
	{
		int n1, n2;
		n1 = d1.get(Calendar.YEAR)*10000 + 100*(d1.get(Calendar.MONTH)+1) + d1.get(Calendar.DATE);
		n2 = d2.get(Calendar.YEAR)*10000 + 100*(d2.get(Calendar.MONTH)+1) + d2.get(Calendar.DATE);
		
		if (n1 < n2)
		{
			return -1;
		}
		else if (n1 > n2)
		{
			return 1;
		}
		return 0;
	}
	
	public static String toString(Calendar date)
	{
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
		return df.format(date.getTime());
	}
	
	/**
	 * Moves the calendar in place to 01:00:00.000 on its own date.
	 */
	public static void nomalize(Calendar date)
	{
		date.set(Calendar.HOUR_OF_DAY, 1);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
	}
}
