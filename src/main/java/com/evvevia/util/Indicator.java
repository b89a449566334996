/*
 * Overlays a spinning progress bar in its own application window as soon as it is constructed, and
 * hide() removes it; any exception in either step is swallowed.
 */
package com.evvevia.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.WindowManager;
import android.widget.ProgressBar;

public class Indicator 
{
	Context _context = null;
	ProgressBar _prog = null;
	WindowManager _wm = null;
	public Indicator(Context context)
	{
		try
		{
			_context = context;		
			_prog = new ProgressBar(_context);		
			// Not focusable and not touchable, so taps and keys pass through to the views beneath
			// the spinner.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSLUCENT);
			_wm = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);
			_wm.addView(_prog, lp);
		}
		catch(Exception e) {}
	}
	public void hide()
	{
		try {
			_wm.removeView(_prog); 
		} catch(Exception e) {}
	}
}
