/*
 * Service that posts one alarm notification and stops itself. onCreate does the whole job before
 * stopSelf, so each start of the service gives one notification. The message text is read from
 * settings under a key chosen by a stored index. Tapping the notification opens the package's
 * MainActivity. After posting, the application is told that the alarm setting changed.
 */
package com.velbevan.mcalendarglb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velbevan.mcalendarglb.data.SettingUtil;

public class AlarmService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		onLaunch();
		this.stopSelf();
	}
		
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	
	protected void onLaunch()
	{	
		try {
			// An index of 0 selects the key mens_alarm_message_custom. Any other value n, with a
			// default of 1, selects mens_alarm_message_n; for example, 3 gives
			// mens_alarm_message_3.
			int index = (int)SettingUtil.getLong(this, "mens_alarm_message_index", 1);
			String strResKey = String.format("mens_alarm_message_%s", 
						((index == 0) ? "custom" : String.format("%d", index)));
		
			String strContent = SettingUtil.getString(this, strResKey);
			NotificationManager notificationManager = 
					(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			
			Notification notification = new Notification(R.drawable.icon, strContent, System.currentTimeMillis());
	        String strPackage = this.getPackageName();
	        Intent intent = new Intent();
	        intent.setClassName(strPackage, String.format("%s.%s", strPackage, "MainActivity"));
	        
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
			notification.icon = R.drawable.icon;
			notification.setLatestEventInfo(AlarmService.this, getString(R.string.app_name), strContent, contentIntent);
			notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
			notification.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
			// The id is fixed at 1, so a new alarm replaces an earlier one that is still showing
			// instead of adding a second entry.
			notificationManager.notify(1, notification);
			
			((MainApp)this.getApplication()).onAlarmSettingChanged();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

		
	
}
