/*
 * A date's list of events. addEvent skips any event whose class already has an instance in the
 * list, and removeEvent drops only the first match for a class.
 */
package com.velbevan.mcalendarglb.data;

import com.velbevan.mcalendarglb.data.day.Day;

import java.util.ArrayList;

public class DayEvents extends ArrayList<Day> 
{

	private static final long serialVersionUID = -2749514028521080879L;
	
	
	/**
	 * Matches by isInstance, so an instance of a subclass also counts as containing its
	 * superclass.
	 */
	public boolean isContain(Class<?> className)
	{
		int i;
		for (i = 0; i < size(); i++)
		{
			Day cde = get(i);
			if (className.isInstance(cde))
			{
				return true;
			}
		}
		return false;
	}
	
	public void addEvent(Day event)
	{
		if (!isContain(event.getClass()))
			add(event);
	}
	public void removeEvent(Class<?> className)
	{
		int i;
		for (i = 0; i < size(); i++)
		{
			Day cde = get(i);
			if (className.isInstance(cde))
			{
				remove(i);
				break;
			}
		}
	}
}
