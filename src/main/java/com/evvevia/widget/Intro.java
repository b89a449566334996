/*
 * Shows a full-screen splash image as a window overlay for a fixed time, then removes it. The
 * constructor locks portrait, adds the image through WindowManager and schedules a one-shot Timer.
 * When the timer fires, it posts to a Handler that calls hide on the thread that built the Intro.
 * hide restores the saved orientation and drops every reference. The orientation steps need an
 * Activity context, and their failures are swallowed.
 */
package com.evvevia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.util.Timer;
import java.util.TimerTask;

public class Intro {
	Context _context = null;
	ImageView _intro = null;
	WindowManager _wm = null;
	int _orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	Handler _handler;
		
	public Intro(Context context, int id, int showTime)
	{
		try
		{
			_context = context;
			
			_wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			
			// In landscape, it returns before anything is added, and _intro stays null.
			if(_wm.getDefaultDisplay().getHeight() < _wm.getDefaultDisplay().getWidth())
				return;
			
			try{
				_orientation = ((Activity)_context).getRequestedOrientation();
				((Activity)_context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}catch(Exception e){}
			
			_intro = new ImageView(_context);
			_intro.setImageResource(id);
			_intro.setScaleType(ScaleType.FIT_XY);
			
			// Not focusable or touchable, so input passes through to the activity underneath. The
			// translucent format allows transparent image areas.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams( 
					WindowManager.LayoutParams.MATCH_PARENT, 
					WindowManager.LayoutParams.MATCH_PARENT, 
					WindowManager.LayoutParams.TYPE_APPLICATION, 
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, 
					PixelFormat.TRANSLUCENT);
			
			_wm.addView(_intro, lp);
			
	        _handler = new Handler() 
			{
				@Override
				public void handleMessage(Message msg) { hide(); }
			};
						
			final Timer timer = new Timer();
			final TimerTask task = new TimerTask() {  
				 @Override  
				 public void run() { 
					// Cancelling inside the single run ends the timer thread once the splash is
					// due to close.
					timer.cancel();
					Intro.this._handler.sendEmptyMessage(0);
				} 
			};  
			  
			// showTime is in milliseconds; the image stays up at least that long.
			timer.schedule(task, showTime);
	                		
		}
		catch(Exception e){
		}
	}
	
	public void hide()
	{
		try{
			((Activity)_context).setRequestedOrientation(_orientation);
		}catch(Exception e){}
		
		try
		{
			_wm.removeView(_intro);
			
			// After removal, every field is nulled, so a second hide call fails in removeView and
			// is caught below.
			_wm = null;
			_context = null;
			_intro = null;
			_handler = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
