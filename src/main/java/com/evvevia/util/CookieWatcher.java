/*
 * Polls one cookie every second from a shared singleton. When the value differs, ignoring case,
 * from the last one seen, it posts NOTIFICATION_COOKIE_CHANGED through NotificationCenter with a
 * map holding key and value. The Timer thread only sends an empty message; the cookie read and the
 * post happen in _handler. setKey with a different name resets the remembered value.
 */
package com.evvevia.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CookieWatcher {	
	public static final String NOTIFICATION_COOKIE_CHANGED = "NotificationCookieChanged";
	 
	public static CookieWatcher instance() {
		return _watcher;
	}
	
	public String getKey() {
		return _keyForWatch;
	}
	
	public void setKey(String key) {
		// Names are compared ignoring case, so setKey("EZ_ID") while watching "ez_id" keeps the
		// old name and value.
		if( !_keyForWatch.equalsIgnoreCase(key) ) {
			_keyForWatch = key;
			_valueForKey = "";
		}
	}
	
	public String getHost() {
		return _host;
	}
	
	public void setHost(String key) {
		_host = key;
	}	
	
	private String _host = "service.example";
	private String _keyForWatch = "ez_id";
	private String _valueForKey = "";

	/**
	 * Built when the class is initialized, which starts polling at once.
	 */
	private static CookieWatcher _watcher = new CookieWatcher();
	private Timer _timer;
    private Handler _handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String value = Util.getCookieValue(_host, _keyForWatch);
			if( !_valueForKey.equalsIgnoreCase(value) )
			{
				Log.i("CookieWatcher", "CookieChanged!! - name: " + _keyForWatch + ", value: " + value);
				_valueForKey = value;

				Map<String, String> map = new HashMap<String, String>();
				map.put("key", _keyForWatch);
				map.put("value", _valueForKey);
				
				NotificationCenter.instance().post(NOTIFICATION_COOKIE_CHANGED, map);
			}
		}
	};

	
	public CookieWatcher() {
        startWatch();
	}

	private void startWatch() {
		if( _timer != null )
			_timer.cancel();
		
		TimerTask timerTask = new TimerTask()
		{
			public void run() {
				if( _handler != null )
					_handler.sendEmptyMessage(0);
			}
		};
		
		_timer = new Timer();
		// Delay 0 and period 1000 ms: the first check is immediate, then one runs each second.
		_timer.schedule(timerTask, 0, 1000);
	}
}
