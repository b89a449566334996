/*
 * Draws a small circular badge: a circle filled with _backColor and a soft black shadow, with bold
 * centered text on top. Both child views fill the layout, and BackView is added first so the text
 * draws over it. setBackgroundColor is redirected to the circle color rather than the layout
 * background, and setText picks a font size from the text length.
 */
package com.evvevia.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BadgeView extends RelativeLayout 
{
	private TextView _textView;
	private BackView _backView;
	private int _backColor = Color.RED;
	
	class BackView extends View
	{
		@SuppressLint("InlinedApi") public BackView(Context context) {
			super(context);
			
			// A software layer is used because setShadowLayer on a drawn shape, as in onDraw, is
			// not rendered by hardware acceleration.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		@Override
		protected void onDraw(Canvas c)
		{
			Rect bounds = c.getClipBounds();
			Paint p = new Paint();
			
			p.setAntiAlias(true);
			
			int strokeWidth = 3;
			
			if(getVisibility() == View.VISIBLE){
				p.setShadowLayer((float)strokeWidth, 0f, 0f, Color.BLACK);
				p.setColor(_backColor);
				p.setStyle(Paint.Style.FILL);
				// The radius is half the width minus a 3-pixel margin, which leaves room for the
				// shadow. For a 40-pixel-wide clip, the circle has radius 17 and is centred at x
				// 20. Only the width sets the size, so a tall view still gets a circle sized by
				// its width.
				c.drawCircle(bounds.width()/2, bounds.height()/2, bounds.width()/2 - strokeWidth, p);
			} else {
				// When not visible, the whole clip is painted fully transparent.
				p.setColor(Color.argb(0,0,0,0));
				p.setStyle(Paint.Style.FILL);
				c.drawRect(bounds,p);
			}
			
		}

	}
	
	public BadgeView(Context context){
		super(context);
		init(null);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs){
		
		_backView = new BackView(getContext());
		_textView = new TextView(getContext());
		
		String text = "";
		int color = Color.WHITE;
		
		if(attrs != null){
			attrs.getAttributeResourceValue(null, "button_image", 0);
			// Missing attributes leave a null text, and font_color defaults to white.
			text = attrs.getAttributeValue(null, "text_value");
			color = attrs.getAttributeIntValue(null, "font_color", Color.WHITE);
		}
		
		_textView.setTypeface(null, Typeface.BOLD);
		
		setText(text);
		setTextColor(color);
		
		_textView.setGravity(Gravity.CENTER);
		
		LayoutParams paramsBackgorundImage = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LayoutParams paramsTextView = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		addView(_backView, paramsBackgorundImage);
		addView(_textView, paramsTextView);
	}
		
	@Override
	public void setBackgroundColor(int color){
		// Stores the color for BackView and redraws only the circle, leaving the layout's own
		// background untouched.
		_backColor = color;
		_backView.invalidate();
	}
	
	public void setText(CharSequence text)
	{
		try
		{
			_textView.setText(text);
			
			// One character gets 13sp and two get 11sp; anything else, including an empty string,
			// gets 9sp. For example, "7" gives 13, "99" gives 11 and "100" gives 9.
			if(text.length() == 1)
				setTextSize(13.0f);
			else if(text.length() == 2)
				setTextSize(11.0f);
			else
				setTextSize(9.0f);
		}
		catch(Exception e){}
	}
	
	public void setTextColor(int color)
	{
		_textView.setTextColor(color);
	}
	
	private void setTextSize(float size)
	{
		_textView.setTextSize(size);
	}
}
