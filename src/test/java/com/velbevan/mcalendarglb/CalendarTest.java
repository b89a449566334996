package com.velbevan.mcalendarglb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.velbevan.mcalendarglb.data.CalendarAdapter;
import com.velbevan.mcalendarglb.data.day.MemoDay;
import com.velbevan.mcalendarglb.data.day.PillDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static com.velbevan.mcalendarglb.HomeScreen.day;
import static com.velbevan.mcalendarglb.HomeScreen.run;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	static String month(int fromThisMonth) {
		Calendar c = day(0);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, fromThisMonth);
		return new SimpleDateFormat("yyyy.MM").format(c.getTime());
	}

	static String date(Calendar c) {
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Title, prev/next, a swipe over the month, a tap, a tap on a spill-over day and today. */
	@Test
	public void monthCalendarFollowsButtonsSwipesAndTaps() {
		HomeScreen s = HomeScreen.coldStart();
		assertEquals(month(0), s.title());
		assertEquals(date(day(0)), date(s.calendar.selectedDay));

		s.monthButton(2).performClick();
		run(100);
		assertEquals(month(1), s.titleLater());
		s.monthButton(0).performClick();
		run(100);
		assertEquals(month(0), s.titleLater());

		// A swipe to the left over the day tiles pages to the next month and selects no day.
		HomeScreen.fling(s.calendar.getGallery(), 250, 40, s.page().getHeight() / 2f);
		assertEquals(month(1), s.titleLater());
		assertEquals(date(day(0)), date(s.calendar.selectedDay));

		Calendar tenth = day(0);
		tenth.set(Calendar.DAY_OF_MONTH, 10);
		tenth.add(Calendar.MONTH, 1);
		s.tap(tenth);
		assertEquals(date(tenth), date(s.calendar.selectedDay));

		// The last tile always holds a day of the month after, so a tap there pages forward.
		s.tapAt(s.page().getWidth() - 1, s.page().getHeight() - 1);
		assertEquals(month(2), s.titleLater());
		assertEquals(month(2), date(s.calendar.selectedDay).substring(0, 7).replace('-', '.'));

		s.monthButton(2).performClick();
		run(100);
		s.home.findViewById(R.id.btn_today).performClick();
		run(100);
		assertEquals(month(0), s.titleLater());
		assertEquals(date(day(0)), date(s.calendar.selectedDay));
	}

	/** Memo and pill icons keep their bitmap's proportions, bottom-aligned in the tile. */
	@Test
	public void memoAndPillIconsKeepTheirShape() {
		final Rect[] drawn = new Rect[1];
		Canvas canvas = new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				drawn[0] = dst;
			}
		};
		CalendarAdapter adapter = new CalendarAdapter();
		adapter.imageMemo = adapter.imagePill = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		new MemoDay().drawIcon(canvas, new Rect(0, 0, 50, 50), adapter, false);
		assertEquals(new Rect(5, 30, 45, 50), drawn[0]);
		new PillDay().drawIcon(canvas, new Rect(0, 0, 50, 50), adapter, false);
		assertEquals(new Rect(5, 30, 45, 50), drawn[0]);
	}
}
