package com.velbevan.mcalendarglb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The Button of the Ptest screens, which tint its background themselves.
 */
public class XButton extends Button {
	public XButton(Context context) {
		super(context);
	}
	
	public XButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public XButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
