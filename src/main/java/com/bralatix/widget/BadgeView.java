/*
 * Draws a badge: a filled, shadowed circle with bold, centered text on top, built as two full-size
 * children of a RelativeLayout. The inner BackView paints its circle from the outer _backColor
 * field, so setBackgroundColor only stores the color and invalidates BackView. setText picks a
 * smaller text size as the character count grows. The XML attributes text_value and font_color are
 * read without a namespace and seed the starting text and color.
 */
package com.bralatix.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BadgeView extends RelativeLayout{

	private TextView	_textView;
	private BackView	_backView;
	private int			_backColor = Color.RED;
	
	public BadgeView(Context context) {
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
		
		String  text_value = "";
		int   font_color = Color.WHITE;
		
		if(attrs != null){
			// A missing text_value gives null here; setText then throws on length() inside its own
			// try, so no size is applied.
			text_value = attrs.getAttributeValue(null, "text_value");
			font_color = attrs.getAttributeIntValue(null, "font_color", Color.WHITE);
		}
		
		_textView.setTypeface(null, Typeface.BOLD);
		setText(text_value);
		setTextColor(font_color);
		_textView.setGravity(Gravity.CENTER);

		LayoutParams paramsBackgorundImage = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LayoutParams paramsTextView = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// The circle view is added before the text view so the text is drawn above it.
		addView(_backView, paramsBackgorundImage);
		addView(_textView, paramsTextView);
	}

	@Override
	public void setBackgroundColor(int color){
		// The color is kept for the circle BackView draws; the view's own background is left
		// unchanged. BackView keeps a software layer, so it is the one redrawn.
		_backColor = color;
		_backView.invalidate();
	}
	
	public void setText(CharSequence text){
		try{
			_textView.setText(text);
			
			// Sizes are in sp: "7" gets 13, "42" gets 11, and "128" or an empty string gets 9.
			if(text.length() == 1){
				setTextSize(13);
			}else if(text.length() == 2){
				setTextSize(11);
			}else{
				setTextSize(9);
			}
		}catch (Exception e) {
			
		}

	}

	public void setTextColor(int color){
		_textView.setTextColor(color);
	}
	
	private void setTextSize(float size){
		_textView.setTextSize(size); 
	}

	class BackView extends View{

		@SuppressLint({ "InlinedApi", "NewApi" })
		public BackView(Context context) {
			super(context);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				// A circle drawn with setShadowLayer needs a software layer when hardware
				// acceleration is on.
				setLayerType(LAYER_TYPE_SOFTWARE, null);
			}
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			Rect bounds = canvas.getClipBounds();
			
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			
			int strokeWidth = 3;
			
			if(getVisibility() == VISIBLE){
	    		paint.setShadowLayer(strokeWidth, 0, 0, Color.BLACK);
				paint.setColor(_backColor);
				paint.setStyle(Style.FILL);
				// The radius is half the width minus 3 so the 3-pixel shadow blur stays inside the
				// bounds. For a width of 40 the circle is centered at x 20 with radius 17; only
				// the width sets the size.
				canvas.drawCircle(bounds.width() / 2, bounds.height() / 2, bounds.width() / 2 - strokeWidth, paint);
			}else{
				// While hidden, only a fully transparent rectangle is drawn.
				paint.setColor(Color.argb(0, 0, 0, 0));
				paint.setStyle(Style.FILL);
				canvas.drawRect(bounds, paint);
			}
		}
	}
	
}
