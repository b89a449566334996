/*
 * Draws the adapter's imageMemo bitmap bottom-aligned and horizontally centered in the cell, at
 * four fifths of the cell width with the bitmap's aspect ratio kept. Weight 2 and a fixed Korean
 * label identify the marker.
 */
package com.velbevan.mcalendarglb.data.day;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.velbevan.mcalendarglb.data.CalendarAdapter;

public class MemoDay extends Day {
	private static final long serialVersionUID = 4834496770364303000L;
	
	@Override
	public void drawIcon(Canvas canvas, Rect rect, CalendarAdapter adapter, boolean bSmall)
	{
		Bitmap image = adapter.imageMemo;
		
		int nMargin = (rect.width()) / 5;
		// Example: a 100-wide cell gives margin 20 and width 80, and a 40 by 20 bitmap then gets
		// height 80*20/40 = 40.
		int nWidth = (rect.width() - nMargin);
		// Throws ArithmeticException if the bitmap width is 0.
		int nHeight = nWidth * image.getHeight() / image.getWidth();
		
		int nLeft = rect.left + (rect.width() - nWidth) / 2; 
		// Top is chosen so the icon's bottom meets the cell's bottom; if the scaled height exceeds
		// the cell height, the icon extends above rect.top.
		int nTop = rect.top + (rect.height() - nHeight);
		
		Rect r = new Rect(nLeft, nTop, nLeft + nWidth, nTop + nHeight);	
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setDither(true);
		
		canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), r, p);
	}
	
	public long weight() {
		return 2;
	}
	
	public String string()
	{
		return "메모일";
	}
}
