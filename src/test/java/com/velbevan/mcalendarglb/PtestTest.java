/*
 * Drives the Ptest flow from the bottom bar's "ptest" tab: dates are picked through
 * DatePickerDialogs, onClickPtest starts PtestQuestionActivity with the cycle length, the answer
 * list is filled in, and PtestResultActivity shows the computed probability. A second test leaves
 * the love day unset and expects a toast and no started activity. The static helpers are shared by
 * both tests.
 */
package com.velbevan.mcalendarglb;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PtestTest {

	/**
	 * The tab activity lives in MainActivity's LocalActivityManager under the same tag as its bar
	 * button.
	 */
	static PtestHomeActivity openTestTab() {
		MainActivity main = Host.start().get();
		main.findViewById(R.id.bottomBar).findViewWithTag("ptest").performClick();
		return (PtestHomeActivity) main.getLocalActivityManager().getActivity("ptest");
	}

	static void pick(PtestHomeActivity home, int buttonId, int year, int month, int day) {
		home.findViewById(buttonId).performClick();
		// getLatestDialog returns the dialog the button click just showed; confirming with the
		// positive button and then Host.wait(0) lets the date's handlers run before the next pick.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.wait(0);
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void answersGiveTheChanceFromTheDaysPicked() {
		PtestHomeActivity home = openTestTab();
		assertEquals("28일", text(home, R.id.btnMensPeriod));
		Host.wait(0);
		// The tab's screen fills the space above the tab bar.
		View screen = home.getWindow().getDecorView();
		assertEquals(((View) screen.getParent()).getHeight(), screen.getHeight());
		pick(home, R.id.btnBirthDay, 1995, Calendar.JUNE, 15);
		pick(home, R.id.btnMensDay, 2025, Calendar.JANUARY, 20);
		pick(home, R.id.btnLoveDay, 2025, Calendar.FEBRUARY, 5);
		assertEquals("2025-01-20", text(home, R.id.btnMensDay));
		home.onClickPtest(null);
		Intent toQuestions = nextStarted();
		assertEquals(PtestQuestionActivity.class.getName(), toQuestions.getComponent().getClassName());
		assertEquals(28, toQuestions.getIntExtra("period", 0));
		assertNull(home.findViewById(R.id.btnLoveDay).getTag());

		PtestQuestionActivity questions = Robolectric.buildActivity(PtestQuestionActivity.class, toQuestions).setup().get();
		ListView list = (ListView) questions.findViewById(R.id.listTest);
		// Rows 0 to 25 are questions and row 26 holds the result button; a tap toggles an answer,
		// so row 0, tapped twice, ends as No and the other 25 stay Yes.
		for (int i = 0; i < 26; i++) {
			TextView answer = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.btnAnswer);
			answer.performClick();
			assertEquals("Yes", answer.getText().toString());
			assertEquals(0xFFFFFFFF, answer.getCurrentTextColor());
			if (i == 0) {
				answer.performClick();
				assertEquals("No", answer.getText().toString());
				assertEquals(0xFF000000, answer.getCurrentTextColor());
			}
		}
		list.getAdapter().getView(26, null, list).findViewById(R.id.btnResult).performClick();

		// answers 82 of 83 -> 30, age 29 -> 9, love day 2 days after ovulation (3 Feb) -> 42; 90% of 81
		PtestResultActivity result = Robolectric.buildActivity(PtestResultActivity.class, nextStarted()).setup().get();
		assertEquals("72.9%", text(result, R.id.textProbability));
	}

	@Test
	public void aMissingLoveDayStopsTheTestWithItsToast() {
		PtestHomeActivity home = openTestTab();
		pick(home, R.id.btnBirthDay, 1995, Calendar.JUNE, 15);
		pick(home, R.id.btnMensDay, 2025, Calendar.JANUARY, 20);
		home.onClickPtest(null);
		assertEquals("관계일을 입력하세요", ShadowToast.getTextOfLatestToast());
		// nextStarted returns null when nothing was started, so the missing love day blocks
		// PtestQuestionActivity.
		assertNull(nextStarted());
	}
}
