/*
 * Draws the adapter's imageMens bitmap as a square pinned to the cell's top-left corner. It is the
 * parent of the begin, end and prediction variants, which keep Day's weight of 100.
 */
package com.velbevan.mcalendarglb.data.day;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.velbevan.mcalendarglb.data.CalendarAdapter;

public class MensDay extends Day {
	private static final long serialVersionUID = 328431530672202380L;
	
	@Override
	public Bitmap image()
	{
		return null;
	}

	@Override
	public void drawIcon(Canvas canvas, Rect rect, CalendarAdapter adapter, boolean bSmall)
	{
		Bitmap image = adapter.imageMens;
		
		// The side is (width + height) / 7 with integer division: a 100 by 80 cell gives 180 / 7 =
		// 25 pixels.
		Rect r = new Rect(
			rect.left, rect.top, 
			rect.left + (rect.width() + rect.height()) / 7, 
			rect.top + (rect.width() + rect.height()) / 7);
		
		canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), r, null);
	}
}
