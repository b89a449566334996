/*
 * Draws the adapter's imageLove bitmap as a square scaled from the cell size. When bSmall is set
 * it is shrunk and placed through RectUtil.translationRect with different fractions, and it
 * reports weight 10 and a fixed Korean label.
 */
package com.velbevan.mcalendarglb.data.day;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.velbevan.mcalendarglb.data.CalendarAdapter;
import com.evvevia.util.RectUtil;

public class LoveDay extends Day {
	private static final long serialVersionUID = 2707948567205369121L;
	
	@Override
	public Bitmap image()
	{
		return null;
	}

	@Override
	public void drawIcon(Canvas canvas, Rect rect, CalendarAdapter adapter, boolean bSmall)
	{
		Bitmap image = adapter.imageLove;
		
		Rect r = null;
		// The side is 0.35 of the cell's width plus height, in integer math: a 100 by 80 cell
		// gives 180*7/20 = 63, and the small variant takes 63*6/10 = 37.
		int nWidth = (rect.width() + rect.height()) * 7 / (10 * 2);
		if( bSmall )
			r = RectUtil.translationRect(rect, new Rect(0, 0, nWidth * 6 / 10, nWidth * 6 / 10), 0.1, 0.1);
		else
			r = RectUtil.translationRect(rect, new Rect(0, 0, nWidth, nWidth), 0.5, 0.5);	
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setDither(true);
		
		// A null source rectangle draws the whole bitmap, and the paint's filtering smooths the
		// scaling.
		canvas.drawBitmap(image, null, r, p);
	}
	
	public long weight() {
		return 10;
	}
	
	public String string()
	{
		return "사랑일";
	}
}
