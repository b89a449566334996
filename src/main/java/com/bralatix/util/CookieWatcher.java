/*
 * Watches one cookie for a host and posts a NotificationCenter message whenever its value changes.
 * A single instance is built when the class loads, and its constructor starts a Timer. The timer
 * task only sends an empty message, so the comparison and the broadcast run on the handler's
 * thread.
 */
package com.bralatix.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CookieWatcher {
	private static CookieWatcher _watcher = new CookieWatcher();
	public static final String NOTIFICATION_COOKIE_CHANGED = "NotificationCookieChanged";

	private String _host = ".app-host.example";
	private String _keyForWatch = "ez_id";
	private String _valueForKey = "";
	private Timer _timer;

	@SuppressLint("HandlerLeak")
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String curValue = Util.getCookieValue(_host, _keyForWatch);
			if (!_valueForKey.equalsIgnoreCase(curValue)) {
				Log.i("CookieWatcher",
						"CookieChanged!! - name: " + _keyForWatch);
				_valueForKey = curValue;

				HashMap<String, String> userInfo = new HashMap<String, String>();
				userInfo.put("key", _keyForWatch);
				userInfo.put("value", _valueForKey);
				NotificationCenter.instance().post(NOTIFICATION_COOKIE_CHANGED, userInfo);
			}
		}
	};

	public CookieWatcher() {
		startWatch();
	}

	public static CookieWatcher instance() {
		return _watcher;
	}

	public String getKey() {
		return _keyForWatch;
	}

	public void setKey(String key) {
		// A different key clears the remembered value, so the next poll posts the new key's value
		// as a change whenever it differs from the cleared one.
		if (!_keyForWatch.equalsIgnoreCase(key)) {
			_keyForWatch = key;
			_valueForKey = "";
		}
	}

	public String getHost() {
		return _host;
	}

	public void setHost(String host) {
		_host = host;
	}

	public String getValue() {
		return Util.getCookieValue(_host, _keyForWatch);
	}

	public String getValue(String key) {
		return Util.getCookieValue(_host, key);
	}

	// polls the watched cookie once a second
	private void startWatch() {
		// Cancelling any earlier timer keeps a single poll loop running; the first tick fires
		// immediately.
		if (_timer != null)
			_timer.cancel();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (_handler != null)
					_handler.sendEmptyMessage(0);
			}
		};
		_timer = new Timer();
		_timer.schedule(task, 0, 1000);
	}
}
