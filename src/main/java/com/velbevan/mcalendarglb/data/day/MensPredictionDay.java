/*
 * Draws the adapter's imageMensNext bitmap in the same top-left square as MensDay, one seventh of
 * the cell's width plus height; only the bitmap differs from the parent.
 */
package com.velbevan.mcalendarglb.data.day;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.velbevan.mcalendarglb.data.CalendarAdapter;

public class MensPredictionDay extends MensDay {
	private static final long serialVersionUID = 1404100715642997687L;
	
	@Override
	public Bitmap image()
	{
		return null;
	}

	@Override
	public void drawIcon(Canvas canvas, Rect rect, CalendarAdapter adapter, boolean bSmall)
	{
		Bitmap image = adapter.imageMensNext;
		// For a 70 by 70 cell the square is 140 / 7 = 20 pixels, drawn with a null paint and so
		// without bitmap filtering.
		Rect r = new Rect(
				rect.left, rect.top, 
				rect.left + (rect.width() + rect.height()) / 7, 
				rect.top + (rect.width() + rect.height()) / 7);

		canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), r, null);
	}
}
