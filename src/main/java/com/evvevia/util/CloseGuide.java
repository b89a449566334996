/*
 * Implements press-back-twice-to-exit. When the WebView can go back, tryExit just clears the flag.
 * Otherwise it shows a toast, sets _tryExit and schedules a Timer that posts to handler after 3000
 * ms; handler's handleMessage then clears the flag. Callers read didTryExit to decide whether this
 * press should exit.
 */
package com.evvevia.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class CloseGuide
{
	private Boolean _tryExit = false;
	private Context _context = null;
	private WebView _webView = null;

	public CloseGuide(Context ctx)
	{
		_context = ctx;
		_webView = null;
	}

	public CloseGuide(Context ctx, WebView webView)
	{
		_context = ctx;
		_webView = webView;
	}
	
	public void clear() {
		_tryExit = false;
	}
	
	public void set() {
		_tryExit = true;
	}
	
	public boolean didTryExit() {
		return _tryExit;
	}
	
	public void tryExit() {
			
		// Any pending reset is cancelled, so the 3000 ms window restarts from this press.
		if( _timer != null )
		{
			_timer.cancel();
			_timer = null;
		}

		if( _webView == null || !_webView.canGoBack() )
		{
			Toast.makeText(_context,"뒤로버튼을 한번 더 누르시면 앱이 종료됩니다.",Toast.LENGTH_SHORT).show();
			_tryExit = true;
	
		
			// TimerTask runs on the Timer's own thread, so it only signals handler. The flag is
			// then cleared on the thread that built this object.
			TimerTask exitSender = new TimerTask() {
				public void run() {
					if( handler != null )
						handler.sendEmptyMessage(0);
				}
			};
			
			if( _timer == null )
			{
				_timer = new Timer();
				_timer.schedule(exitSender, 3000);
			}
		}
		else
		{
			_tryExit = false;
		}
		
	}

    /**
     * Created when the object is constructed, on that thread's looper.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
        	clear();
        }
    };
	
    Timer _timer = null;
}
