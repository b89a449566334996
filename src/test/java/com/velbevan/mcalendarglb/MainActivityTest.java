/*
 * Starts the app from the launcher intent and checks the first screen: splash hidden, the guide
 * toast shown, the home tab's calendar titled with this month, and four bottom-bar tabs. A second
 * test, under Korean qualifiers, checks that a back press finishes the main activity.
 */
package com.velbevan.mcalendarglb;

import android.view.View;
import android.widget.TextView;

import com.velbevan.mcalendarglb.view.CalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsHomeTabWithThisMonthsCalendar() {
		MainActivity main = Host.start().get();

		// Host.start has already waited past the splash, so it must be gone by now.
		assertEquals(View.GONE, main.findViewById(R.id.splash).getVisibility());
		assertEquals(main.getString(R.string.main_guide_easy_add), ShadowToast.getTextOfLatestToast());
		HomeActivity home = (HomeActivity) main.getLocalActivityManager().getActivity("home");
		assertNotNull((CalendarView) home.findViewById(R.id.calendarView));
		// Compared with the current month at test time, so a run across midnight at a month's end
		// may see two different months.
		assertEquals(new SimpleDateFormat("yyyy.MM").format(new Date()),
				((TextView) home.findViewById(R.id.textCalendarTitle)).getText().toString());
		assertEquals(4, ((android.view.ViewGroup) main.findViewById(R.id.bottomBar)).getChildCount());
	}

	@Test
	@Config(qualifiers = "ko")
	public void withKoreanUiBackLeavesThroughTheAdFarewell() {
		MainActivity main = Host.start().get();

		// One back press is enough for the activity to be finishing.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
