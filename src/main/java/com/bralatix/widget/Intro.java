/*
 * Shows a full-screen image over an activity for closeTime milliseconds, then removes it. The
 * constructor acts only when the display is at least as tall as it is wide. It locks the activity
 * to portrait, adds a non-touchable, non-focusable ImageView through the WindowManager, and starts
 * a Timer. The timer thread does not touch views; it sends a message to a Handler made on the
 * constructing thread, and that handler calls hide to restore the orientation and remove the
 * image.
 */
package com.bralatix.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.util.Timer;
import java.util.TimerTask;

public class Intro {
	
    Context       _context = null;
    ImageView     _intro = null;
    Handler       _handler;
    WindowManager _wm = null;
    int           _orientation = -1;
	
    @SuppressLint("HandlerLeak")
	public Intro(Context context, int imageResID, int closeTime) {
		try{
			_context = context;

            _wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            
        	if(_wm.getDefaultDisplay().getHeight() >= _wm.getDefaultDisplay().getWidth()){
                try{
                    // The orientation is saved for hide to restore. If the context is not an
                    // Activity, the cast throws, _orientation stays -1 (unspecified), and the
                    // image is still shown.
                    _orientation = ((Activity)_context).getRequestedOrientation();
                    ((Activity)_context).setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }catch (Exception e) {
                }

                _intro = new ImageView(_context);
                _intro.setImageResource(imageResID);
                _intro.setScaleType(ScaleType.FIT_XY);

    			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
    			                               WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.TYPE_APPLICATION,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    			
    			_wm.addView(_intro, lp);
    			
    			_handler = new Handler(){
    				@Override
    				public void handleMessage(Message msg) {
    					hide();
    				}
    			};

    			// The task cancels its own Timer so the timer thread ends after this single run.
    			final Timer timer = new Timer();
    			TimerTask  timeTask = new TimerTask() {
    				@Override
    				public void run() {
    					timer.cancel();
    					_handler.sendEmptyMessage(0);
    				}
    			};
    			
    			// closeTime is in milliseconds. A value of 3000 removes the image about three
    			// seconds later.
    			timer.schedule(timeTask, closeTime);
        	}
		}catch (Exception e) {
		}
	}

	public void hide(){
		try{
			((Activity)_context).setRequestedOrientation(_orientation);
		}catch (Exception e) {
		}

		try{
			// Once the view is removed the fields are set to null. A second call to hide therefore
			// fails on _wm, and the exception is caught and printed.
			_wm.removeView(_intro);
			_wm      = null;
			_context = null;
			_intro   = null;
			_handler = null;
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
