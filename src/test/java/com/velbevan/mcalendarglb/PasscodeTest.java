/*
 * Sets a four-digit passcode through the settings row, checks it is asked for when the app returns
 * from the background, rejects a wrong code and clears it again. A return from the app's own
 * period list must neither lock nor write a database backup. A second test enters a wrong code
 * MAX_ERROR times and checks that the app finishes and that a new start is refused.
 */
package com.velbevan.mcalendarglb;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velbevan.mcalendarglb.data.SettingUtil;
import com.velbevan.mcalendarglb.view.SecurityLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

	/**
	 * Child 1 of the lock is the code field and the first child of child 2 its confirm button; the
	 * wait runs what the click posts.
	 */
	static void enter(SecurityLayout lock, String code) {
		((EditText) lock.getChildAt(1)).setText(code);
		((ViewGroup) lock.getChildAt(2)).getChildAt(0).performClick();
		Host.wait(0);
	}

	static String message(SecurityLayout lock) {
		return ((TextView) lock.getChildAt(0)).getText().toString();
	}

	/**
	 * Pause and stop, then restart, start and resume, as when the user leaves the app and comes
	 * back.
	 */
	static void leaveAndComeBack(ActivityController<MainActivity> c) {
		c.pause().stop();
		c.restart().start().resume();
		Host.wait(0);
	}

	@Test
	public void passcodeIsSetAskedOnReturnAndCleared() {
		ActivityController<MainActivity> c = Host.start();
		MainActivity main = c.get();
		SettingActivity s = SettingActivityTest.openSettings(main);
		SecurityLayout lock = main._securityLayout;

		// Row 4 shows the lock to set a code, which must be entered twice before it is kept.
		SettingActivityTest.clickRow(s, 4);
		assertEquals(View.VISIBLE, lock.getVisibility());
		enter(lock, "1234");
		enter(lock, "1234");
		assertEquals(View.GONE, lock.getVisibility());
		assertEquals("On", SettingActivityTest.rowValue(s, 4));

		leaveAndComeBack(c);
		assertEquals(View.VISIBLE, lock.getVisibility());
		// A wrong code keeps the lock up and replaces the prompt with the wrong-code message.
		enter(lock, "9999");
		assertEquals(View.VISIBLE, lock.getVisibility());
		assertEquals(s.getString(R.string.security_wrong), message(lock));
		enter(lock, "1234");
		assertEquals(View.GONE, lock.getVisibility());

		// The period list is the app's own screen: coming back from it neither locks nor backs up.
		File backup = new File(s.getDatabasePath("period.db").getPath() + ".backup");
		// A period is added first so that any backup would have data to write.
		com.velbevan.mcalendarglb.data.CalendarAdapter.instance().addMensBeginDay(SettingActivityTest.daysFromToday(-5));
		((HomeActivity) main.getLocalActivityManager().getActivity("home")).onClickMensList(null);
		leaveAndComeBack(c);
		assertEquals(View.GONE, lock.getVisibility());
		assertFalse(backup.exists());

		// A second tap on the row clears the stored code to an empty string.
		SettingActivityTest.clickRow(s, 4);
		Host.wait(0);
		assertEquals("", SettingUtil.getString(s, "security_password"));
		assertEquals("Off", SettingActivityTest.rowValue(s, 4));
	}

	@Test
	public void tooManyWrongPasscodesLockTheAppOut() {
		ActivityController<MainActivity> c = Host.start();
		MainActivity main = c.get();
		// The code is stored directly, so only the return below brings up the lock.
		SettingUtil.setString(main, "security_password", "1234");
		leaveAndComeBack(c);

		for (int i = 0; i < SecurityLayout.MAX_ERROR; i++)
			enter(main._securityLayout, "0000");
		assertTrue(main.isFinishing());
		// The time of the lockout is stored so a later start can check it.
		assertTrue(SettingUtil.getLong(main, "security_error_time") > 0);

		// Created without resuming: the stored lockout alone makes the new activity finish at
		// once.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(again.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("3"));
	}
}
