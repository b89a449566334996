/*
 * Draws the adapter's imageOvulation bitmap in a square scaled from the cell and placed by
 * RectUtil.translationRect, using fractions of 0.1 when bSmall is set and 0.5 otherwise. Unlike
 * LoveDay, it keeps Day's weight and empty label.
 */
package com.velbevan.mcalendarglb.data.day;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.velbevan.mcalendarglb.data.CalendarAdapter;
import com.evvevia.util.RectUtil;

public class OvulationDay extends Day {
	private static final long serialVersionUID = 5508990726939241024L;
	
	@Override
	public Bitmap image()
	{
		return null;
	}

	@Override
	public void drawIcon(Canvas canvas, Rect rect, CalendarAdapter adapter, boolean bSmall)
	{
		Bitmap image = adapter.imageOvulation;
		
		Rect r = null;
		// The side is (w + h) * 7 / 20: a 60 by 60 cell yields 840 / 20 = 42, and the small
		// variant 42*6/10 = 25.
		int nWidth = (rect.width() + rect.height()) * 7 / (10 * 2);
		if( bSmall )
			r = RectUtil.translationRect(rect, new Rect(0, 0, nWidth * 6 / 10, nWidth * 6 / 10), 0.1, 0.1);
		else
			r = RectUtil.translationRect(rect, new Rect(0, 0, nWidth, nWidth), 0.5, 0.5);	
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setDither(true);
		canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), r, p);
	}
}
