/*
 * Draws one cell of a month grid on a Canvas. It paints an optional today fill and an optional
 * selected fill, then the day number, centered and colored by whether the day is in the shown
 * month and by weekday. Last it draws the event icons that CalendarAdapter returns for the date.
 * The cell state is plain public fields, so callers set frame and selected before calling draw.
 */
package com.velbevan.mcalendarglb.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.velbevan.mcalendarglb.data.day.Day;
import com.velbevan.mcalendarglb.data.day.LoveDay;
import com.velbevan.mcalendarglb.data.day.MemoDay;
import com.velbevan.mcalendarglb.data.day.OvulationDay;
import com.velbevan.mcalendarglb.data.day.PillDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarDay 
{
	public Day day;
	public Calendar date;
	/**
	 * Compared with the zero-based Calendar.MONTH plus one, so it is expected as 1 to 12.
	 */
	public int viewMonth;
	public int weekDay;
	public RectF frame;
	public boolean selected;
	
	public CalendarDay(Calendar d, int vm, int wd, RectF f)
	{
		date = d;
		viewMonth = vm;
		weekDay = wd;
		
		frame = f;
	}
	
	private GregorianCalendar today()
	{
		return new GregorianCalendar();
	}
	
	/**
	 * Only year, month and date are compared with the current clock, so the time of day held in
	 * date does not matter.
	 */
	private boolean isToday()
	{
		GregorianCalendar calToday = today();
		if (calToday.get(GregorianCalendar.YEAR) == date.get(Calendar.YEAR) && 
			calToday.get(GregorianCalendar.MONTH) == date.get(Calendar.MONTH) &&
			calToday.get(GregorianCalendar.DATE) == date.get(Calendar.DATE))
		{
			return true;
		}
		return false;
	}
	
	private static final int COLOR_SELECTED = 0xCCFFFBCD, COLOR_TODAY = 0xCCDAF5FF;
	
	public void draw(Canvas canvas)
	{
		
		final int COLOR_SUNDAY = 0xFFF00000, COLOR_SATURDAY = 0xFF0000F0, COLOR_DEFAULT = 0xFF101010, COLOR_SUBDAY = 0x90505050;
		
		String text = String.format("%d", date.get(Calendar.DATE));

		Paint p = new Paint();
		p.setAntiAlias(true);

		//Size
		Rect rcText = new Rect();
		p.getTextBounds(text, 0, text.length(), rcText);
		
		RectF rcCell = new RectF(frame);
		// Both fills cover the same rectangle and are drawn in turn, so when both apply the
		// selected fill is painted last.
		if (isToday())
		{
			Paint pFill = new Paint();
			pFill.setAntiAlias(true);
			pFill.setColor(COLOR_TODAY);
			canvas.drawRect(rcCell, pFill);
		}		
		if (selected)
		{
			Paint pFill = new Paint();
			pFill.setAntiAlias(true);
			pFill.setColor(COLOR_SELECTED);
			canvas.drawRect(rcCell, pFill);
		}
		
		// Text size is a third of the cell width, and days outside the viewed month shrink to two
		// thirds of that; a 90-pixel cell gives 30, or 20 for such a day.
		float fSize = rcCell.width()/3;
		int nColor;
		if (viewMonth != date.get(Calendar.MONTH)+1)
		{
			nColor = COLOR_SUBDAY;			
			fSize = fSize * 2/3;
		}
		else if (weekDay == Calendar.SUNDAY)
		{
			nColor = COLOR_SUNDAY;
		}
		else if (weekDay == Calendar.SATURDAY)
		{
			nColor = COLOR_SATURDAY;
		}
		else
		{
			nColor = COLOR_DEFAULT;
		}
		
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setColor(nColor);
		p.setTextSize(fSize);		
		
		
		float x, y;
		float wd = p.measureText(text);
		x = rcCell.left + (rcCell.width()-wd)/2;
		// The text is centered horizontally by its measured width. Vertically, the baseline sits
		// 0.7 of the text size below the top of a centered text box; height 90 and size 30 give
		// top + 21 + 30 = top + 51.
		y = rcCell.top + fSize*0.7f + (rcCell.height()-fSize)/2;
		canvas.drawText(text, x, y, p);
		
		
		// draw icon
		CalendarAdapter ca = CalendarAdapter.instance();
		ArrayList<Day> arrEvents = ca.dayEventsForDate(date, false);
		if (arrEvents != null)
		{
			int pos, nLoveDay = 0, width = (int)(frame.width()/3), height = (int)(frame.height()/3);
			
			Rect rectDay;
			int y_day = (int)(frame.top + frame.height() - frame.height()/3);
			
			// Counted first so that the next loop knows whether any LoveDay shares the date when
			// it draws the ovulation icon.
			for (Day day : arrEvents)
			{
				if (day instanceof LoveDay)
				{
					nLoveDay++;
				}
			}
			
			// Every event except pills and memos draws across the whole cell, in list order.
			for (Day day : arrEvents)
			{
				rectDay = new Rect((int)frame.left, (int)frame.top, (int)frame.right, (int)frame.bottom);
				if (day instanceof PillDay || day instanceof MemoDay) continue;
				if (nLoveDay > 0 && day instanceof OvulationDay)
				{
					day.drawIcon(canvas, rectDay, ca, true);
				}
				else
				{
					day.drawIcon(canvas, rectDay, ca, false);
				}
			}

			// pill and memo icons are laid out side by side along the bottom of the cell
			pos = 0;
			for (Day day : arrEvents)
			{
				rectDay = new Rect((int)frame.left, (int)frame.top, (int)frame.right, (int)frame.bottom);
				if (!(day instanceof PillDay || day instanceof MemoDay)) continue;
				// Each pill or memo takes one third of the cell width in the bottom third, left to
				// right, after a one-pixel inset. With a 90-pixel frame the second one starts 61
				// pixels from the left edge, and a fourth would start at the right edge.
				int x_day = (int)(pos*width + frame.left);
				rectDay.set(x_day+1, y_day, x_day + width, y_day + height);
				day.drawIcon(canvas, rectDay, ca, false);
				pos++;
			}
		}
	}
}
