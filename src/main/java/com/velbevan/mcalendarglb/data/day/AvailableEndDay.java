/*
 * Draws like AvailableDay but uses the adapter's imageAvailableEnd bitmap, stretching the full
 * source to the cell width at its own height and positioning it with RectUtil.bottomRect.
 */
package com.velbevan.mcalendarglb.data.day;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.velbevan.mcalendarglb.data.CalendarAdapter;
import com.evvevia.util.RectUtil;

public class AvailableEndDay extends AvailableDay {
	private static final long serialVersionUID = -1697733598079599376L;
	
	@Override
	public Bitmap image()
	{
		return null;
	}

	@Override
	public void drawIcon(Canvas canvas, Rect rect, CalendarAdapter adapter, boolean bSmall)
	{
		// The bitmap must be loaded on the adapter before drawing, because a null one fails at
		// getHeight.
		Bitmap image = adapter.imageAvailableEnd;
		Rect r = RectUtil.bottomRect(rect, new Rect(0, 0, rect.width(), image.getHeight()));
		canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), r, null);
	}
}
