/*
 * Base of the availability markers. drawIcon scales the adapter's imageAvailable bitmap into a
 * rectangle that RectUtil.bottomRect places within the cell, and AvailableBeginDay and
 * AvailableEndDay override only which bitmap is used.
 */
package com.velbevan.mcalendarglb.data.day;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.velbevan.mcalendarglb.data.CalendarAdapter;
import com.evvevia.util.RectUtil;

public class AvailableDay extends Day {
	private static final long serialVersionUID = 7063246107931507275L;
	
	@Override
	public Bitmap image()
	{
		return null;
	}

	@Override
	public void drawIcon(Canvas canvas, Rect rect, CalendarAdapter adapter, boolean bSmall)
	{
		// A null adapter bitmap throws NullPointerException at getHeight below.
		Bitmap image = adapter.imageAvailable;
		Rect r = RectUtil.bottomRect(rect, new Rect(0, 0, rect.width(), image.getHeight()));
		canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), r, null);
	}
}
