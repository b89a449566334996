/*
 * Holds app-wide objects and schedules the period alarm. onCreate points CalendarAdapter at the
 * application context, creates ResTable and loads the calendar data, then builds the JsonManager
 * and ImageContainer that the getters hand out. onAlarmSettingChanged turns saved settings and the
 * next predicted day into an alarm_time_stamp setting. alarmSetting then rearms AlarmManager from
 * that stored value, and it is static so it can run with any Context.
 */
package com.velbevan.mcalendarglb;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velbevan.mcalendarglb.data.CalendarAdapter;
import com.velbevan.mcalendarglb.data.DayUtil;
import com.velbevan.mcalendarglb.data.SettingUtil;
import com.velbevan.mcalendarglb.localization.ResTable;
import com.evvevia.util.ImageContainer;
import com.evvevia.util.json.JsonManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MainApp extends Application {
	ImageContainer _imageContainer;
	JsonManager _jsonManager;
	MainActivity _mainActivity;
	public int subActivityCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		// The adapter gets the context before load(), so load runs with a context already set.
		CalendarAdapter.instance().setContext(this);
		ResTable.instance();
		CalendarAdapter.instance().load();
		
		_jsonManager = new JsonManager();
		_imageContainer = new ImageContainer();
	}
	
	@Override
	public void onTerminate() {
		_jsonManager = null;
		super.onTerminate();
	}

	public JsonManager getJsonManager() {
		return _jsonManager;
	}

	public ImageContainer getImageContainer() {
		return _imageContainer;
	}

	public void setMainActivity(MainActivity activity) {
		_mainActivity = activity;
	}

	public MainActivity getMainActivity() {
		return _mainActivity;
	}

	/**
	 * A mens_alarm_time of 0 or less, or no predicted day, stores a stamp of 0, which alarmSetting
	 * treats as off. Example: a value of 3 gives an offset of (3-1)*(-1) = -2 days, and a value of
	 * 1 gives offset 0. The hour is 9 unless mens_alarm_time_hour is saved.
	 */
	public void onAlarmSettingChanged() {
		int mens_alarm_time = (int)SettingUtil.getLong(this, "mens_alarm_time");

		if (mens_alarm_time > 0) {
			Calendar date = CalendarAdapter.instance().nextMensPredictionDay(null, null, null);

			if (date != null) {
				int mens_alarm_time_hour = (int)SettingUtil.getLong(this, "mens_alarm_time_hour", 9);

				// alarm fires (mens_alarm_time - 1) days before the predicted day
				date = DayUtil.nextDay(date, (mens_alarm_time - 1) * (-1));
				DayUtil.nomalize(date);
				date.set(Calendar.HOUR_OF_DAY, mens_alarm_time_hour);

				SettingUtil.setLong(this, "alarm_time_stamp", date.getTimeInMillis());

				alarmSetting(this);
				return;
			}
		}

		SettingUtil.setLong(this, "alarm_time_stamp", 0);

		alarmSetting(this);
	}

	public static void alarmSetting(Context ctx) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// The same service intent and request code 0 match any earlier PendingIntent, so cancel
		// removes the previous alarm and at most one stays armed.
		PendingIntent pi = PendingIntent.getService(ctx, 0, new Intent(ctx, AlarmService.class), 0);
		am.cancel(pi);

		long timestamp = SettingUtil.getLong(ctx, "alarm_time_stamp", 0);

		if (timestamp != 0) {
			Calendar date = new GregorianCalendar();
			date.setTimeInMillis(timestamp);

			int mens_alarm_message_index = (int)SettingUtil.getLong(ctx, "mens_alarm_message_index", 1);
			// Index 0 reads key mens_alarm_message_custom, and any other index, such as 2, reads
			// mens_alarm_message_2.
			String message = SettingUtil.getString(ctx, String.format("mens_alarm_message_%s", (mens_alarm_message_index == 0 ? "custom" : String.format("%d", mens_alarm_message_index))));

			// Calendar.MONTH is 0-based, hence the +1 in the log text.
			Log.i("Alarm set!!", String.format("%04d-%02d-%02d %02d시, %s", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY), message));
			// RTC_WAKEUP fires at the stored wall-clock millis and wakes the device if it is
			// asleep.
			am.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pi);
		}
	}
}
