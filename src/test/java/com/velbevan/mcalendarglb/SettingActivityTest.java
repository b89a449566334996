/*
 * Exercises the settings tab of MainActivity row by row: wheel dialogs for cycle and period
 * length, alarm day and hour and the averaging term, the alarm message dialog, delete-all, backup
 * and restore, and email export. Each test seeds CalendarAdapter's shared instance, acts through a
 * row's dialog, then checks SettingUtil values, the row text, and effects on predictions, the
 * period list or files. The helpers address rows by adapter position, so they depend on the list's
 * order.
 */
package com.velbevan.mcalendarglb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velbevan.mcalendarglb.data.CalendarAdapter;
import com.velbevan.mcalendarglb.data.DayUtil;
import com.velbevan.mcalendarglb.data.SettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import kankan.wheel.widget.WheelView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/**
	 * Host.wait(0) after the click lets pending work run before the activity is looked up by its
	 * tag.
	 */
	static SettingActivity openSettings(MainActivity main) {
		main.findViewById(R.id.bottomBar).findViewWithTag("setting").performClick();
		Host.wait(0);
		return (SettingActivity) main.getLocalActivityManager().getActivity("setting");
	}

	static View row(SettingActivity s, int position) {
		ListView list = (ListView) s.findViewById(R.id.listSetting);
		return list.getAdapter().getView(position, null, list);
	}

	static String rowValue(SettingActivity s, int position) {
		View r = row(s, position);
		// Row 4 shows its value as the text of its btnBoolean; the other rows show theirs in
		// textValue.
		if (position == 4)
			return ((TextView) r.findViewById(R.id.btnBoolean)).getText().toString();
		return ((TextView) r.findViewById(R.id.textValue)).getText().toString();
	}

	static Dialog clickRow(SettingActivity s, int position) {
		View r = row(s, position);
		(position == 4 ? r.findViewById(R.id.btnBoolean) : r).performClick();
		Host.wait(0);
		// Returns the latest dialog shown; when no click has shown one this is null, which the
		// backup test relies on, otherwise it may be an older dialog.
		return ShadowDialog.getLatestDialog();
	}

	static Calendar daysFromToday(int days) {
		Calendar c = new GregorianCalendar();
		DayUtil.nomalize(c);
		return DayUtil.nextDay(c, days);
	}

	@Test
	public void cycleAndPeriodLengthWheelsStoreAndPredictionsFollow() {
		MainActivity main = Host.start().get();
		Calendar begin = daysFromToday(-5);
		CalendarAdapter.instance().addMensBeginDay(begin);
		SettingActivity s = openSettings(main);

		Dialog d = clickRow(s, 0);
		((WheelView) d.findViewById(R.id.wheelView)).setCurrentItem(29);
		assertEquals(30, SettingUtil.getLong(s, "mens_period"));
		// btnWheelCancel closes the dialog yet keeps what the wheel saved.
		d.findViewById(R.id.btnWheelCancel).performClick();
		assertEquals("30 days", rowValue(s, 0));

		d = clickRow(s, 1);
		((WheelView) d.findViewById(R.id.wheelView)).setCurrentItem(0);
		d.findViewById(R.id.btnWheelCancel).performClick();
		assertEquals(1, SettingUtil.getLong(s, "mens_duration"));
		assertEquals("1 day", rowValue(s, 1));

		main.findViewById(R.id.bottomBar).findViewWithTag("home").performClick();
		Host.wait(0);
		// With one recorded start and a 30-day cycle, the next predicted start is begin plus 30
		// days.
		assertEquals(DayUtil.nextDay(begin, 30).getTimeInMillis(),
				CalendarAdapter.instance().nextMensPredictionDay(null, null, null).getTimeInMillis());
	}

	/**
	 * NATIVE graphics mode lays out and measures text for real, which the label-width check needs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void alarmDialogStoresDaysAndHourAndReschedules() {
		MainActivity main = Host.start().get();
		CalendarAdapter.instance().addMensBeginDay(daysFromToday(-5));
		SettingActivity s = openSettings(main);

		Dialog d = clickRow(s, 2);
		WheelView days = (WheelView) d.findViewById(R.id.wheelView);
		// Item 2 stores 2 days; unlike the length wheels, index and value match here.
		days.setCurrentItem(2);
		Host.wait(0);
		// The wheel's text field shows the whole label.
		EditText label = (EditText) days.getChildAt(1);
		// Inner width is the view width less both total paddings; it must hold the measured label.
		assertTrue(label.getWidth() - label.getTotalPaddingLeft() - label.getTotalPaddingRight()
				>= label.getPaint().measureText(label.getText().toString()));
		((WheelView) d.findViewById(R.id.wheelView2)).setCurrentItem(7);
		d.findViewById(R.id.btnWheelCancel).performClick();
		Host.wait(0);

		assertEquals(2, SettingUtil.getLong(s, "mens_alarm_time"));
		assertEquals(7, SettingUtil.getLong(s, "mens_alarm_time_hour"));
		assertEquals(s.getString(R.string.setting_alarm_time_2), rowValue(s, 2));
		// A positive alarm_time_stamp shows the alarm was scheduled again from the new settings.
		assertTrue(SettingUtil.getLong(s, "alarm_time_stamp") > 0);
	}

	@Test
	public void alarmMessagePresetOrCustom() {
		MainActivity main = Host.start().get();
		SettingActivity s = openSettings(main);

		Dialog d = clickRow(s, 3);
		assertEquals("Your period is coming soon.", ((TextView) d.findViewById(R.id.textView2)).getText().toString());
		// Radio buttons map to indexes one lower: radioButton3 stores 2, and radioButton1, the
		// custom message, stores 0.
		d.findViewById(R.id.radioButton3).performClick();
		assertEquals(2, SettingUtil.getLong(s, "mens_alarm_message_index"));

		EditText edit = (EditText) d.findViewById(R.id.editView1);
		edit.setText("See you");
		d.findViewById(R.id.radioButton1).performClick();
		assertEquals(0, SettingUtil.getLong(s, "mens_alarm_message_index"));
		assertEquals("See you", SettingUtil.getString(s, "mens_alarm_message_custom"));

		// Emptying the custom text moves the choice to the first preset, radioButton2 at index 1.
		edit.setText("");
		assertTrue(((RadioButton) d.findViewById(R.id.radioButton2)).isChecked());
		assertEquals(1, SettingUtil.getLong(s, "mens_alarm_message_index"));
		assertFalse(((RadioButton) d.findViewById(R.id.radioButton1)).isChecked());
		d.findViewById(R.id.btnCancel).performClick();
		Host.wait(0);
		assertFalse(d.isShowing());
	}

	@Test
	public void customAlarmMessageLeftEmptyKeepsThePreviousChoice() {
		MainActivity main = Host.start().get();
		SettingActivity s = openSettings(main);

		Dialog d = clickRow(s, 3);
		d.findViewById(R.id.radioButton4).performClick();
		// Custom is picked with its text still empty, so the earlier choice, radioButton4 at index
		// 3, stays.
		d.findViewById(R.id.radioButton1).performClick();

		assertEquals(3, SettingUtil.getLong(s, "mens_alarm_message_index"));
		assertFalse(((RadioButton) d.findViewById(R.id.radioButton1)).isChecked());
		assertTrue(((RadioButton) d.findViewById(R.id.radioButton4)).isChecked());
	}

	@Test
	public void predictionMethodShowsAverageInPeriodList() {
		MainActivity main = Host.start().get();
		CalendarAdapter.instance().addMensBeginDay(daysFromToday(-5));
		SettingActivity s = openSettings(main);

		Dialog d = clickRow(s, 5);
		((WheelView) d.findViewById(R.id.wheelView)).setCurrentItem(5);
		d.findViewById(R.id.btnWheelCancel).performClick();
		assertEquals(5, SettingUtil.getLong(s, "mens_term_for_average"));
		assertEquals(s.getString(R.string.setting_predict_cycle_5), rowValue(s, 5));

		main.findViewById(R.id.bottomBar).findViewWithTag("home").performClick();
		Host.wait(0);
		HomeActivity home = (HomeActivity) main.getLocalActivityManager().getActivity("home");
		// The period list is opened by capturing the intent onClickMensList starts and building
		// MensListActivity from it.
		home.onClickMensList(null);
		Intent next = shadowOf(home).getNextStartedActivity();
		MensListActivity list = org.robolectric.Robolectric.buildActivity(MensListActivity.class, next).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.listMens);
		View top = lv.getAdapter().getView(0, null, lv);
		assertEquals("avg. 28 days", ((TextView) top.findViewById(R.id.textPeriod)).getText().toString());
		assertEquals(5, SettingUtil.getLong(s, "mens_term_for_average"));
	}

	@Test
	public void deleteAllAsksFirst() {
		MainActivity main = Host.start().get();
		CalendarAdapter.instance().addMensBeginDay(daysFromToday(-5));
		SettingActivity s = openSettings(main);

		AlertDialog d = (AlertDialog) clickRow(s, 6);
		// The negative button cancels, so the one recorded period survives.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.wait(0);
		assertEquals(1, CalendarAdapter.instance().getPeriods().size());

		// A second click asks again; positive deletes everything and shows the success toast.
		d = (AlertDialog) clickRow(s, 6);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.wait(0);
		assertEquals(0, CalendarAdapter.instance().getPeriods().size());
		assertFalse(CalendarAdapter.instance().hasData());
		assertEquals(s.getString(R.string.setting_success_initialize), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backupOnStopThenRestore() {
		ActivityController<MainActivity> c = Host.start();
		MainActivity main = c.get();
		SettingActivity s = openSettings(main);
		// Before any stop there is no backup, so the restore row shows no dialog and
		// getLatestDialog gives null.
		assertNull(clickRow(s, 7));

		Calendar begin = daysFromToday(-5);
		CalendarAdapter.instance().addMensBeginDay(begin);
		CalendarAdapter.instance().addLoveDay(daysFromToday(-2));
		// Stopping MainActivity writes the backup of the period and love day just added; restart,
		// start and resume bring it back to the front.
		c.pause().stop();
		c.restart().start().resume();
		Host.wait(0);
		((AlertDialog) clickRow(s, 6)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.wait(0);
		assertFalse(CalendarAdapter.instance().hasData());

		// The restore dialog describes the backup by the counts 1, 1, 0 and 0 and the start day
		// formatted by DayUtil.toString.
		AlertDialog d = (AlertDialog) clickRow(s, 7);
		assertEquals(String.format(s.getString(R.string.setting_restoration_desc_1), 1, 1, 0, 0, DayUtil.toString(begin)),
				shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.wait(0);
		assertEquals(1, CalendarAdapter.instance().getPeriods().size());
		assertTrue(CalendarAdapter.instance().hasData());
		assertEquals(s.getString(R.string.setting_restored), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendByEmail() throws Exception {
		MainActivity main = Host.start().get();
		SettingActivity s = openSettings(main);
		clickRow(s, 8);
		assertEquals(s.getString(R.string.setting_tranfter_no_data), ShadowToast.getTextOfLatestToast());

		CalendarAdapter.instance().addMensBeginDay(daysFromToday(-5));
		com.velbevan.mcalendarglb.data.day.MemoDay memo = new com.velbevan.mcalendarglb.data.day.MemoDay();
		// Markup characters in a memo check that the export escapes them.
		memo.memo = "<b> & </b>";
		CalendarAdapter.instance().addDay(daysFromToday(-4), memo);
		clickRow(s, 8);
		// The send intent sits inside an ACTION_CHOOSER as EXTRA_INTENT, and its filepath extra
		// names the exported file in the external files directory.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		File f = new File(send.getStringExtra("filepath"));
		assertEquals(s.getExternalFilesDir(null), f.getParentFile());
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Android 7 and later refuse a file:// attachment from an app that targets 24 or later.
		assertTrue(s.getApplicationInfo().targetSdkVersion < android.os.Build.VERSION_CODES.N);
		byte[] xml = java.nio.file.Files.readAllBytes(f.toPath());
		assertEquals((byte) 0xef, xml[0]);
		assertTrue(new String(xml, java.nio.charset.StandardCharsets.UTF_8).contains(DayUtil.toString(daysFromToday(-5))));
		// <, > and & come out as &lt;, &gt; and &amp; inside the memo element.
		assertTrue(new String(xml, java.nio.charset.StandardCharsets.UTF_8).contains("<memo>&lt;b&gt; &amp; &lt;/b&gt;</memo>"));

		// Returning RESULT_OK from the chooser does not delete the file at once; it is gone only
		// after about 10.5 s more.
		shadowOf(s).receiveResult(chooser, android.app.Activity.RESULT_OK, null);
		Host.wait(0);
		assertTrue(f.exists());
		Host.wait(10500);
		assertFalse(f.exists());
	}
}
