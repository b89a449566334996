/*
 * Builds a title bar as a RelativeLayout with a left button, a single-line centred title and a
 * right button. Every constructor runs init, which creates the three views, applies the tint and,
 * for an XML-inflated bar, reads unprefixed attributes for the tint, the texts and the names of
 * click handlers. A handler name is looked up by reflection on the context at each click, and the
 * clicked button is passed to it. The text setters hide a view when given null or empty text.
 */
package com.evvevia.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvevia.util.PixelUtil;

import java.lang.reflect.Method;

public class TitleBar extends RelativeLayout {
	Button _btnLeft;
	Button _btnRight;
	TextView _textTitle;
	
	/**
	 * Multiplies into the button backgrounds; white leaves them unchanged.
	 */
	int _tintColor = Color.WHITE;
	
	public TitleBar(Context context) {
		super(context);
		init(null);
	}
	/**
	 * init reads _tintColor, so it is set before init runs.
	 */
	public TitleBar(Context context, int tintColor) {
		super(context);
		_tintColor = tintColor;
		init(null);
	}
	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attrs){
		this.setPadding(0,PixelUtil.PixelFromDP(getContext(), 5),0,0);
		_btnLeft = new Button(getContext());
		_btnRight = new Button(getContext());
		_textTitle = new TextView(getContext());
		
		_btnLeft.setId(0x1000);
		_btnRight.setId(0x1001);
		_textTitle.setId(0x1002);
		
		_btnLeft.setTextColor(Color.WHITE);
		_btnRight.setTextColor(Color.WHITE);
		_textTitle.setTextColor(Color.WHITE);
		
		// 18 sp on one line, cut with an ellipsis, so a long title does not wrap into the buttons.
		_textTitle.setTextSize(18);
		_textTitle.setLines(1);
		_textTitle.setEllipsize(TextUtils.TruncateAt.END);
		_textTitle.setGravity(Gravity.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		leftParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		_btnLeft.setGravity(Gravity.CENTER_VERTICAL);
		addView(_btnLeft,leftParams);

		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		rightParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		_btnRight.setGravity(Gravity.CENTER_VERTICAL);
		addView(_btnRight,rightParams);


		// MATCH_PARENT width bounded by RIGHT_OF and LEFT_OF makes the title span the gap between
		// the buttons; hidden buttons use INVISIBLE, which keeps their space.
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		titleParams.addRule(RelativeLayout.RIGHT_OF,_btnLeft.getId());
		titleParams.addRule(RelativeLayout.LEFT_OF,_btnRight.getId());
		
		titleParams.leftMargin = PixelUtil.PixelFromDP(getContext(), 3);
		titleParams.rightMargin = PixelUtil.PixelFromDP(getContext(), 3);
		// Overrides the CENTER_HORIZONTAL set above, centring the text both ways within that span.
		_textTitle.setGravity(Gravity.CENTER);
		addView(_textTitle, titleParams);
		
		// Applied before the attributes are read, so code-built bars get their tint; an XML bar
		// then takes the tintColor attribute, or white if it is absent.
		setTintColor(_tintColor);
		
		if(attrs != null){
			// A null namespace means these attributes are written without a prefix in the layout
			// XML; a missing text attribute gives null, which hides that view.
			setTintColor(attrs.getAttributeIntValue(null, "tintColor", Color.WHITE));
			setLeftButtonText(attrs.getAttributeValue(null, "leftButtonText"));
			setRightButtonText(attrs.getAttributeValue(null, "rightButtonText"));
			setTitleText(attrs.getAttributeValue(null, "titleText"));
	
			// Click handlers are named in XML and invoked by reflection on the hosting context
			final String leftButtonOnClick = attrs.getAttributeValue(null, "leftButtonOnClick");
			final String rightButtonOnClick = attrs.getAttributeValue(null, "rightButtonOnClick");
			
			// Without a handler name the button gets no listener. getMethod finds only a public
			// method taking one View; otherwise the exception is printed and the click does
			// nothing.
			if(leftButtonOnClick != null && leftButtonOnClick.length() > 0){
				_btnLeft.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						try {
							Method m = getContext().getClass().getMethod(leftButtonOnClick, android.view.View.class);
							m.invoke(getContext(), _btnLeft);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			if(rightButtonOnClick != null && rightButtonOnClick.length() > 0){
				_btnRight.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						try {
							Method m = getContext().getClass().getMethod(rightButtonOnClick, android.view.View.class);
							m.invoke(getContext(), _btnRight);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}
	
	/**
	 * The filter goes on each button's current background drawable, so a background set later does
	 * not carry the tint.
	 */
	public void setTintColor(int color){
		_tintColor = color;
		_btnLeft.getBackground().setColorFilter(_tintColor, PorterDuff.Mode.MULTIPLY);
		_btnRight.getBackground().setColorFilter(_tintColor, PorterDuff.Mode.MULTIPLY);
	}
	
	
	/**
	 * Null or empty text hides the button with INVISIBLE and keeps its old text, so the title does
	 * not shift.
	 */
	public void setLeftButtonText(String text){
		if(text == null || text.length() == 0){
			_btnLeft.setVisibility(View.INVISIBLE);
		}
		else {
			_btnLeft.setVisibility(View.VISIBLE);
			_btnLeft.setText(text);
		}
	}
	public void setRightButtonText(String text){
		if(text == null || text.length() == 0){
			_btnRight.setVisibility(View.INVISIBLE);
		}
		else {
			_btnRight.setVisibility(View.VISIBLE);
			_btnRight.setText(text);
		}
	}
	public void setTitleText(String text){
		if(text == null || text.length() == 0){
			_textTitle.setVisibility(View.INVISIBLE);
		}
		else {
			_textTitle.setVisibility(View.VISIBLE);
			_textTitle.setText(text);
		}
	}
	/**
	 * These getters let callers add listeners or styling beyond what the attributes cover.
	 */
	public Button getLeftButton(){
		return _btnLeft;
	}
	public Button getRightButton(){
		return _btnRight;
	}
	public TextView getTitleView(){
		return _textTitle;
	}
	
	
	
}
