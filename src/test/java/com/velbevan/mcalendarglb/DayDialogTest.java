/*
 * Drives the day dialog through HomeScreen's taps and checks the adapter singleton, the stored
 * alarm stamp and the dialog's button labels after each press. The first test runs one period's
 * start, end, love, pill and memo on and off, with restarts between that must keep every change.
 * The second calls the adapter directly to check the bounds it gives when a period edge is moved.
 * The third inflates one button layout on its own.
 */
package com.velbevan.mcalendarglb;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.evvevia.widget.TitleBar;
import com.velbevan.mcalendarglb.data.CalendarAdapter;
import com.velbevan.mcalendarglb.data.DayUtil;
import com.velbevan.mcalendarglb.data.SettingUtil;
import com.velbevan.mcalendarglb.data.day.LoveDay;
import com.velbevan.mcalendarglb.data.day.MemoDay;
import com.velbevan.mcalendarglb.data.day.MensBeginDay;
import com.velbevan.mcalendarglb.data.day.MensDay;
import com.velbevan.mcalendarglb.data.day.MensEndDay;
import com.velbevan.mcalendarglb.data.day.PillDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static com.velbevan.mcalendarglb.HomeScreen.day;
import static com.velbevan.mcalendarglb.HomeScreen.label;
import static com.velbevan.mcalendarglb.HomeScreen.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DayDialogTest {

	/**
	 * True when the adapter holds a member of that day class on the date.
	 */
	static boolean has(Calendar date, Class<?> type) {
		return CalendarAdapter.instance().findMember(date, type);
	}

	/**
	 * Reads the stored alarm stamp, which is 0 when none is stored.
	 */
	static long alarm() {
		return SettingUtil.getLong(RuntimeEnvironment.getApplication(), "alarm_time_stamp", 0);
	}

	/** Each toggle on and off, the memo kept and removed, all of it surviving a restart. */
	@Test
	public void togglesAndMemoAreStoredAndSurviveARestart() {
		// Stored before the cold start so the loaded app already sees it.
		SettingUtil.setLong(RuntimeEnvironment.getApplication(), "mens_alarm_time", 2);
		HomeScreen s = HomeScreen.coldStart();
		// Two days back, today and the day between them, so all three share one period.
		Calendar begin = day(-2), end = day(0), love = day(-1);

		// The tap selects the day; the title bar's right button then opens the dialog for that
		// selected day, as the dialog title check shows.
		s.tap(begin);
		((TitleBar) s.home.findViewById(R.id.titleBarHome)).getRightButton().performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(DayUtil.toString(begin), ((TextView) dialog.findViewById(R.id.textCalendarTitle)).getText().toString());
		assertEquals("Period started", label(dialog, R.id.btn_mens_begin));
		dialog.findViewById(R.id.btn_mens_begin).performClick();
		run(100);
		assertFalse(dialog.isShowing());
		// One press stores the start and also an end the next day, so the new period spans days -2
		// to +1, four days.
		assertTrue(has(begin, MensBeginDay.class));
		assertTrue(has(day(1), MensEndDay.class));
		// Begin plus 27 days at midnight, then 09:00: with begin at today minus 2, the alarm falls
		// at today plus 25, 09:00.
		Calendar alarmDay = DayUtil.nextDay(begin, 28 - 1);
		DayUtil.nomalize(alarmDay);
		alarmDay.set(Calendar.HOUR_OF_DAY, 9);
		assertEquals(alarmDay.getTimeInMillis(), alarm());

		assertEquals("Period ended", label(s.dayDialog(end), R.id.btn_mens_end));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_mens_end).performClick();
		run(100);
		// Marking today as the end moves the end back from tomorrow, so tomorrow then has no
		// events at all (null, not an empty list).
		assertTrue(has(end, MensEndDay.class));
		assertTrue(has(day(-1), MensDay.class));
		assertNull(CalendarAdapter.instance().dayEventsForDate(day(1), true));

		s.press(love, R.id.btn_mens_love);
		s.press(love, R.id.btn_mens_pill);
		dialog = s.dayDialog(love);
		((EditText) dialog.findViewById(R.id.edit_memo)).setText("cramps");
		// The memo is typed and the dialog closed with Cancel; the checks after the restart show
		// the text is kept anyway.
		dialog.findViewById(R.id.btn_mens_cancel).performClick();
		run(100);

		s = s.restart();
		dialog = s.dayDialog(love);
		// A day that holds a mark offers a "Remove" label in place of the add label.
		assertEquals("Remove love day", label(dialog, R.id.btn_mens_love));
		assertEquals("Remove pill", label(dialog, R.id.btn_mens_pill));
		assertEquals("cramps", ((EditText) dialog.findViewById(R.id.edit_memo)).getText().toString());
		dialog.findViewById(R.id.btn_mens_cancel).performClick();
		assertEquals("Remove period start", label(s.dayDialog(begin), R.id.btn_mens_begin));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_mens_cancel).performClick();
		assertEquals("Remove period end", label(s.dayDialog(end), R.id.btn_mens_end));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_mens_cancel).performClick();

		s.press(love, R.id.btn_mens_love);
		s.press(love, R.id.btn_mens_pill);
		dialog = s.dayDialog(love);
		((EditText) dialog.findViewById(R.id.edit_memo)).setText("");
		dialog.findViewById(R.id.btn_mens_cancel).performClick();
		run(100);
		assertFalse(has(love, LoveDay.class) || has(love, PillDay.class) || has(love, MemoDay.class));
		assertEquals("Remove period start", label(s.dayDialog(begin), R.id.btn_mens_begin));
		// Removing the start drops the whole period, and with no periods left the alarm stamp
		// returns to 0.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_mens_begin).performClick();
		run(100);
		assertTrue(CalendarAdapter.instance().getPeriods().isEmpty());
		assertEquals(0, alarm());

		s.restart();
		assertNull(CalendarAdapter.instance().dayEventsForDate(love, true));
		assertTrue(CalendarAdapter.instance().getPeriods().isEmpty());
	}

	/** The first period's begin and the last period's end may move with no bound on their outer side. */
	@Test
	public void outerEdgesOfFirstAndLastPeriodMoveFreely() {
		HomeScreen.coldStart();
		CalendarAdapter c = CalendarAdapter.instance();
		// Each period gets the four-day span seen above, so the first runs from -40 to -37.
		c.addMensBeginDay(day(-40));
		c.addMensBeginDay(day(-10));
		// true asks for the bounds of the first period's begin: no lower bound (null) and its own
		// end at -37 as the upper one.
		com.velbevan.mcalendarglb.data.DaySection first = c.daySectionFoModifyMensDay(day(-40), null, true);
		assertNull(first.beginDay);
		assertEquals(0, DayUtil.compare(day(-37), first.endDay));
		// false asks for the bounds of the last period's end: its begin at -10 below and nothing
		// above.
		com.velbevan.mcalendarglb.data.DaySection last = c.daySectionFoModifyMensDay(day(-7), null, false);
		assertEquals(0, DayUtil.compare(day(-10), last.beginDay));
		assertNull(last.endDay);
	}

	/** A dialog button whose text is a string resource shows that string. */
	@Test
	public void iconButtonShowsItsTextResource() {
		// Inflated with no parent, so only the layout's own attributes set the text.
		android.view.View button = android.view.LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.icon_button_text, null);
		assertEquals("OK", ((TextView) button.findViewById(R.id.textView)).getText().toString());
	}
}
