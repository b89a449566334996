package com.velbevan.mcalendarglb;

import com.velbevan.mcalendarglb.data.CalendarAdapter;
import com.velbevan.mcalendarglb.data.DayUtil;
import com.velbevan.mcalendarglb.data.SettingUtil;
import com.velbevan.mcalendarglb.data.day.AvailableBeginDay;
import com.velbevan.mcalendarglb.data.day.AvailableDay;
import com.velbevan.mcalendarglb.data.day.AvailableEndDay;
import com.velbevan.mcalendarglb.data.day.Day;
import com.velbevan.mcalendarglb.data.day.LoveDay;
import com.velbevan.mcalendarglb.data.day.MensPredictionDay;
import com.velbevan.mcalendarglb.data.day.OvulationDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import static com.velbevan.mcalendarglb.HomeScreen.day;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PredictionTest {

	/** The marks a tile draws for the day, by class name. */
	static String marks(Calendar date) {
		ArrayList<Day> events = CalendarAdapter.instance().dayEventsForDate(date, false);
		StringBuilder s = new StringBuilder();
		if (events != null)
			for (Day d : events)
				s.append(s.length() > 0 ? " " : "").append(d.getClass().getSimpleName());
		return s.toString();
	}

	static String next() {
		return DayUtil.toString(CalendarAdapter.instance().nextMensPredictionDay(null, null, null));
	}

	/** One period predicts from the cycle setting; three average their gaps; both repeat. */
	@Test
	public void predictedPeriodFertileWindowAndOvulationFollowThePeriods() {
		HomeScreen s = HomeScreen.coldStart();
		s.press(day(-3), R.id.btn_mens_begin);
		assertEquals(DayUtil.toString(day(25)), next());
		assertEquals("MensPredictionDay", marks(day(25)));
		assertEquals("MensPredictionDay", marks(day(28)));
		assertEquals("", marks(day(29)));
		// Ovulation 14 days before the next period, window from 3 days before to 2 after.
		assertEquals("AvailableBeginDay", marks(day(8)));
		assertEquals("AvailableDay", marks(day(9)));
		assertEquals("AvailableDay OvulationDay", marks(day(11)));
		assertEquals("AvailableEndDay", marks(day(13)));
		assertEquals("", marks(day(14)));
		// Two months on: the period and the window repeat by the cycle.
		assertEquals("MensPredictionDay", marks(day(25 + 28)));
		assertEquals("AvailableDay OvulationDay", marks(day(11 + 28 + 28)));

		s.press(day(0), R.id.btn_mens_love);
		s.press(day(0), R.id.btn_mens_pill);
		assertEquals("MensEndDay LoveDay PillDay", marks(day(0)));

		// Begins 31 and 60 days back: gaps 29 and 28 average to 28.
		SettingUtil.setLong(RuntimeEnvironment.getApplication(), "mens_period", 35);
		s = s.restart();
		s.press(day(-60), R.id.btn_mens_begin);
		s.press(day(-31), R.id.btn_mens_begin);
		assertEquals(DayUtil.toString(day(25)), next());
		assertEquals("AvailableDay OvulationDay", marks(day(-31 - 14)));
		assertEquals("AvailableDay OvulationDay", marks(day(11)));
		assertEquals("MensPredictionDay", marks(day(25 + 28)));
	}

	/** Settings offer six terms; the last, two years, must reach the average. */
	@Test
	public void twoYearTermAveragesAllGapsOfTwoYears() {
		HomeScreen s = HomeScreen.coldStart();
		CalendarAdapter c = CalendarAdapter.instance();
		c.addMensBeginDay(day(-400));
		c.addMensBeginDay(day(-60));
		c.addMensBeginDay(day(-30));
		SettingUtil.setLong(RuntimeEnvironment.getApplication(), "mens_term_for_average", 5);
		s.main.pause().resume();
		// Gaps 340 and 30 average to 185; the window and ovulation follow without a restart.
		assertEquals(DayUtil.toString(day(-30 + 185)), next());
		assertEquals("AvailableDay OvulationDay", marks(day(-30 + 185 - 14)));
	}

	/** Where summer time starts within a period or a cycle (Berlin, 29 March 2026), days still count whole. */
	@Test
	public void periodOverSummerTimeStartKeepsItsDays() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			HomeScreen.coldStart();
			CalendarAdapter c = CalendarAdapter.instance();
			c.addMensBeginDay(DayUtil.dateWithNumber(20260327));
			c.addMensEndDay(DayUtil.dateWithNumber(20260330), true);
			assertEquals(4, c.getPeriods().get(0).length());
			assertEquals("MensEndDay", marks(DayUtil.dateWithNumber(20260330)));
			assertEquals("MensPredictionDay", marks(DayUtil.dateWithNumber(20260424)));
			assertEquals("MensPredictionDay", marks(DayUtil.dateWithNumber(20260427)));
			assertEquals("", marks(DayUtil.dateWithNumber(20260428)));
			// The two begins, 28 days apart across the change, average to 28.
			c.addMensBeginDay(DayUtil.dateWithNumber(20260424));
			assertEquals("", marks(DayUtil.dateWithNumber(20260521)));
			assertEquals("MensPredictionDay", marks(DayUtil.dateWithNumber(20260522)));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
