/*
 * Runs the alarm flow from a recorded period start to the notification. Changing the alarm
 * settings schedules an AlarmManager alarm and stores its time. Firing the alarm's intent runs
 * AlarmService, which posts the notification and schedules the next alarm. Setting the alarm
 * option to 0 then removes the schedule.
 */
package com.velbevan.mcalendarglb;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velbevan.mcalendarglb.data.CalendarAdapter;
import com.velbevan.mcalendarglb.data.DayUtil;
import com.velbevan.mcalendarglb.data.SettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	@Test
	public void alarmFiresNotificationOpeningMainAndReschedules() {
		MainApp app = (MainApp) RuntimeEnvironment.getApplication();
		Host.freshProcess();
		// a period that began 10 days ago, recorded as the day dialog does
		Calendar begin = new GregorianCalendar();
		DayUtil.nomalize(begin);
		// A begin 10 days back makes the predicted day 18 days ahead, and the alarm day 16 days
		// ahead.
		begin = DayUtil.nextDay(begin, -10);
		CalendarAdapter.instance().addMensBeginDay(begin);
		// Settings: alarm 2 days before (option 3) at 7 o'clock, custom message
		SettingUtil.setLong(app, "mens_alarm_time", 3);
		SettingUtil.setLong(app, "mens_alarm_time_hour", 7);
		SettingUtil.setString(app, "mens_alarm_message_custom", "soon");
		SettingUtil.setLong(app, "mens_alarm_message_index", 0);
		// Reads the settings just stored and schedules the alarm from them.
		app.onAlarmSettingChanged();

		// predicted: 28 days (the default cycle) after the begin; alarm 2 days before, at 7
		Calendar expected = (Calendar) begin.clone();
		// 28 days minus 2 days is 26 days after the begin; only the hour is changed after that.
		expected.add(Calendar.DAY_OF_MONTH, 26);
		expected.set(Calendar.HOUR_OF_DAY, 7);
		// The stored time stamp and the alarm's trigger time must be the same instant.
		assertEquals(expected.getTimeInMillis(), SettingUtil.getLong(app, "alarm_time_stamp"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(expected.getTimeInMillis(), alarm.getTriggerAtMs());

		// the host fires the alarm: it starts the pending intent's service
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// The command runs with start id 1, the same way the system would start it for the pending
		// intent.
		Robolectric.buildService(AlarmService.class, fired).create().startCommand(0, 1);
		// The notification is expected under id 1.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertNotNull(n);
		assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
		assertEquals("soon", shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// Handling the alarm schedules the next one.
		assertNotNull(alarms.getNextScheduledAlarm());

		// Option 0 turns the alarm off, which cancels the scheduled alarm.
		SettingUtil.setLong(app, "mens_alarm_time", 0);
		app.onAlarmSettingChanged();
		assertNull(alarms.getNextScheduledAlarm());
	}
}
