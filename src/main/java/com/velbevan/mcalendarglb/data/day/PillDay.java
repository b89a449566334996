/*
 * Draws the adapter's imagePill bitmap at four fifths of the cell width with its aspect ratio
 * kept, centered horizontally and resting on the cell's bottom edge. Weight 9 and a fixed Korean
 * label describe it.
 */
package com.velbevan.mcalendarglb.data.day;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.velbevan.mcalendarglb.data.CalendarAdapter;

public class PillDay extends Day {
	private static final long serialVersionUID = -3424796106618953924L;
	
	@Override
	public void drawIcon(Canvas canvas, Rect rect, CalendarAdapter adapter, boolean bSmall)
	{
		Bitmap image = adapter.imagePill;
				
		// With a 90-wide cell the margin is 18 and the width 72, leaving 9 pixels on each side
		// once nLeft centers it.
		int nMargin = (rect.width()) / 5;
		int nWidth = (rect.width() - nMargin);
		// Integer arithmetic; a bitmap width of 0 throws ArithmeticException.
		int nHeight = nWidth * image.getHeight() / image.getWidth();
		
		int nLeft = rect.left + (rect.width() - nWidth) / 2; 
		// The icon is bottom-aligned: nTop + nHeight equals rect.bottom whatever the cell height.
		int nTop = rect.top + (rect.height() - nHeight);
		
		Rect r = new Rect(nLeft, nTop, nLeft + nWidth, nTop + nHeight);	
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setDither(true);
		
		canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), r, p);
	}
	
	public long weight() {
		return 9;
	}
	
	public String string()
	{
		return "약복용일";
	}
}
