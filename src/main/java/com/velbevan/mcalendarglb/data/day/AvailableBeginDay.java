/*
 * Draws the adapter's imageAvailableBegin bitmap for a day cell by scaling the whole bitmap into a
 * target rectangle that RectUtil.bottomRect derives from the cell.
 */
package com.velbevan.mcalendarglb.data.day;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.velbevan.mcalendarglb.data.CalendarAdapter;
import com.evvevia.util.RectUtil;

public class AvailableBeginDay extends AvailableDay {
	private static final long serialVersionUID = -2640888794638411609L;
	
	@Override
	public Bitmap image()
	{
		return null;
	}

	@Override
	public void drawIcon(Canvas canvas, Rect rect, CalendarAdapter adapter, boolean bSmall)
	{
		Bitmap image = adapter.imageAvailableBegin;
		// The requested size is the cell width by the bitmap's own height, so the image is
		// stretched only horizontally.
		Rect r = RectUtil.bottomRect(rect, new Rect(0, 0, rect.width(), image.getHeight()));
		canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), r, null);
	}
}
