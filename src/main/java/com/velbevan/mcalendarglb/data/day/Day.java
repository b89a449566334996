/*
 * Base type for one calendar-day marker: by default it draws nothing, has no image and an empty
 * label, and reports weight 100, which several subclasses override with smaller values.
 */
package com.velbevan.mcalendarglb.data.day;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.velbevan.mcalendarglb.data.CalendarAdapter;

import java.io.Serializable;

public class Day implements Serializable
{
	private static final long serialVersionUID = 9062638386538492080L;
	
	public Bitmap image()
	{
		return null;
	}

	public void drawIcon(Canvas canvas, Rect rect, CalendarAdapter adapter, boolean bSmall)
	{
	}
	
	public String string()
	{
		return "";
	}
	
	public long weight() {
		return 100;
	}
	
	/**
	 * Free-text note carried with the day; as a public non-transient field it is serialized with
	 * the object.
	 */
	public String memo;
}
