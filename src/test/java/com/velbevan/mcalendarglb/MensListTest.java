/*
 * Opens the period list from the home tab and checks its next-period label and its rows, each of
 * which joins date, length and gap into one string. Periods are added through the day dialog, then
 * one is deleted through the edit mode's delete button, and a restart must show the deletion kept.
 */
package com.velbevan.mcalendarglb;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevia.widget.TitleBar;
import com.velbevan.mcalendarglb.data.DayUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.velbevan.mcalendarglb.HomeScreen.day;
import static com.velbevan.mcalendarglb.HomeScreen.row;
import static com.velbevan.mcalendarglb.HomeScreen.run;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MensListTest {

	static String label(MensListActivity list) {
		return ((TextView) list.findViewById(R.id.textNextMensDay)).getText().toString();
	}

	/**
	 * getChildAt counts only the rows on screen, so positions here are visible rows.
	 */
	static int deleteShown(ListView rows, int position) {
		return rows.getChildAt(position).findViewById(R.id.btnDelete).getVisibility();
	}

	/** Newest first with length and gap, edit and delete, a fling's delete, deletions kept. */
	@Test
	public void listShowsPeriodsAndDeletesThem() {
		HomeScreen s = HomeScreen.coldStart();
		MensListActivity list = s.openList();
		assertEquals("Enter a period to see the next one.", label(list));
		// Finished so that the next openList builds a fresh list that shows the new periods.
		list.finish();

		s.press(day(-45), R.id.btn_mens_begin);
		s.press(day(-20), R.id.btn_mens_begin);
		// Ending the -20 period on its own start day gives it a length of one day.
		s.press(day(-20), R.id.btn_mens_end);
		list = s.openList();
		ListView rows = (ListView) list.findViewById(R.id.listMens);
		// Begins at -45 and -20 are 25 days apart, so the next period is -20 + 25 = day 5.
		assertEquals(DayUtil.toString(day(5)), label(list));
		assertEquals(DayUtil.toString(day(-20)) + " | 1 day | avg. 25 days", row(list, 0));
		assertEquals(DayUtil.toString(day(-45)) + " | 4 days | 25 days", row(list, 1));

		// A fling over the second row shows its delete button alone.
		View second = rows.getChildAt(1);
		// A swipe from x 300 to 40 across the second row's vertical middle.
		HomeScreen.fling(rows, 300, 40, second.getTop() + second.getHeight() / 2f);
		assertEquals(View.INVISIBLE, deleteShown(rows, 0));
		assertEquals(View.VISIBLE, deleteShown(rows, 1));

		TitleBar bar = (TitleBar) list.findViewById(R.id.titleBarMensList);
		// The right button turns on edit mode, which shows every row's delete button.
		bar.getRightButton().performClick();
		assertEquals(View.VISIBLE, deleteShown(rows, 0));
		assertEquals(View.VISIBLE, deleteShown(rows, 1));
		rows.getChildAt(0).findViewById(R.id.btnDelete).performClick();
		run(100);
		assertEquals(1, rows.getChildCount());
		// With one period left there is no gap to average, so the 28-day cycle is used.
		assertEquals(DayUtil.toString(day(-45)) + " | 4 days | avg. 28 days", row(list, 0));
		// -45 + 28 = -17 has already passed, so the next predicted start is one more cycle on, at
		// day 11.
		assertEquals(DayUtil.toString(day(-45 + 28 + 28)), label(list));

		bar.getLeftButton().performClick();
		s = s.restart();
		list = s.openList();
		assertEquals(1, ((ListView) list.findViewById(R.id.listMens)).getChildCount());
		assertEquals(DayUtil.toString(day(-45)) + " | 4 days | avg. 28 days", row(list, 0));
	}
}
