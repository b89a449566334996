package com.evvevia.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Full-screen splash with the application's label centred on a plain background. It takes the
 * touches while it shows.
 */
public class Splash extends FrameLayout {
	public Splash(Context context) {
		super(context);
		init();
	}
	
	public Splash(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		setBackgroundColor(Color.WHITE);
		setClickable(true);
		
		TextView textTitle = new TextView(getContext());
		textTitle.setText(getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()));
		textTitle.setTextColor(0xFFFF628C);
		textTitle.setTextSize(28);
		addView(textTitle, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
