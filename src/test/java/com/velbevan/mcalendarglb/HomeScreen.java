package com.velbevan.mcalendarglb;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevia.widget.TitleBar;
import com.velbevan.mcalendarglb.data.DayUtil;
import com.velbevan.mcalendarglb.view.CalendarTileView;
import com.velbevan.mcalendarglb.view.CalendarView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.robolectric.Shadows.shadowOf;

/** The home tab driven as a user would: touches on the month tiles, the dialog's and the list's buttons. */
class HomeScreen {
	final ActivityController<MainActivity> main;
	final HomeActivity home;
	final CalendarView calendar;

	/** A cold start, as Host.start makes it. */
	static HomeScreen coldStart() {
		return new HomeScreen(Host.start());
	}

	/** The app closed and started again in a new process. */
	HomeScreen restart() {
		main.pause().stop().destroy();
		return coldStart();
	}

	HomeScreen(ActivityController<MainActivity> main) {
		this.main = main;
		home = (HomeActivity) main.get().getLocalActivityManager().getActivity("home");
		calendar = (CalendarView) home.findViewById(R.id.calendarView);
	}

	static Calendar day(int fromToday) {
		Calendar today = new GregorianCalendar();
		DayUtil.nomalize(today);
		return DayUtil.nextDay(today, fromToday);
	}

	/** Runs the main looper for ms of clock, a frame at a time, so the Gallery's self-posting scroll ends. */
	static void run(int ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int t = 0; t < ms; t += 10) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			for (int n = 0; n < 50 && !looper.isIdle(); n++)
				looper.runOneTask();
		}
	}

	static void touch(View v, int action, long downTime, float x, float y) {
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A horizontal swipe from x0 to x1 at height y. */
	static void fling(View v, float x0, float x1, float y) {
		long down = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, down, x0, y);
		for (int i = 1; i <= 3; i++) {
			run(10);
			touch(v, MotionEvent.ACTION_MOVE, down, x0 + (x1 - x0) * i / 4, y);
		}
		run(10);
		touch(v, MotionEvent.ACTION_UP, down, x1, y);
		run(1500);
	}

	String title() {
		return ((TextView) home.findViewById(R.id.textCalendarTitle)).getText().toString();
	}

	/** The title follows 500 ms after a page settles, from a Timer thread. */
	String titleLater() {
		Host.wait(700);
		return title();
	}

	CalendarTileView page() {
		return (CalendarTileView) calendar.getGallery().getSelectedView();
	}

	/** The bar's prev (0) and next (2) month buttons beside the title. */
	View monthButton(int index) {
		return ((android.view.ViewGroup) home.findViewById(R.id.textCalendarTitle).getParent()).getChildAt(index);
	}

	/** Pages with the prev/next buttons to the month of date. */
	void showMonth(Calendar date) {
		Calendar now = new GregorianCalendar();
		int target = CalendarView.MAX_MONTH_PAST + (date.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12
				+ date.get(Calendar.MONTH) - now.get(Calendar.MONTH);
		while (calendar.getGallery().getSelectedItemPosition() > target) {
			monthButton(0).performClick();
			run(100);
		}
		while (calendar.getGallery().getSelectedItemPosition() < target) {
			monthButton(2).performClick();
			run(100);
		}
	}

	/** Centre of the cell of date on the page on show (column = weekday, six rows). */
	float[] cell(Calendar date) {
		Calendar first = (Calendar) date.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		int pos = date.get(Calendar.DAY_OF_MONTH) + first.get(Calendar.DAY_OF_WEEK) - 2;
		CalendarTileView t = page();
		return new float[]{(pos % 7 + 0.5f) * t.getWidth() / 7f, (pos / 7 + 0.5f) * t.getHeight() / 6f};
	}

	void tapAt(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(page(), MotionEvent.ACTION_DOWN, down, x, y);
		run(50);
		touch(page(), MotionEvent.ACTION_UP, down, x, y);
		run(400);
	}

	void tap(Calendar date) {
		showMonth(date);
		float[] p = cell(date);
		tapAt(p[0], p[1]);
	}

	/** Double tap on date, which opens the day dialog. */
	Dialog dayDialog(Calendar date) {
		showMonth(date);
		float[] p = cell(date);
		CalendarTileView t = page();
		long down = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, down, p[0], p[1]);
		run(50);
		touch(t, MotionEvent.ACTION_UP, down, p[0], p[1]);
		run(100);
		down = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, down, p[0], p[1]);
		run(50);
		touch(t, MotionEvent.ACTION_UP, down, p[0], p[1]);
		run(400);
		return ShadowDialog.getLatestDialog();
	}

	/** Opens the day dialog on date and presses one of its buttons. */
	void press(Calendar date, int button) {
		dayDialog(date).findViewById(button).performClick();
		run(100);
	}

	static String label(Dialog dialog, int button) {
		return ((TextView) dialog.findViewById(button).findViewById(R.id.textView)).getText().toString();
	}

	/** The period list, as the home tab's list button starts it. */
	MensListActivity openList() {
		((TitleBar) home.findViewById(R.id.titleBarHome)).getLeftButton().performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		Host.allowEmbeddedActivities();
		MensListActivity list = Robolectric.buildActivity(MensListActivity.class, intent).setup().get();
		run(100);
		return list;
	}

	static String row(MensListActivity list, int position) {
		View row = ((ListView) list.findViewById(R.id.listMens)).getChildAt(position);
		return ((TextView) row.findViewById(R.id.textDate)).getText() + " | "
				+ ((TextView) row.findViewById(R.id.textDuration)).getText() + " | "
				+ ((TextView) row.findViewById(R.id.textPeriod)).getText();
	}
}
