/*
 * Hosts child activities in one window behind a strip of image tab buttons. onCreate builds the
 * screen: the strip at the top, an optional divider line, a content area and an optional bottom
 * view, all shaped by protected getters that subclasses can override. addImageButton must be
 * called after onCreate, because it uses the maps and layouts made there; each call adds one
 * button and appends one intent to that tag's list. A click, setSelect or nextTab then picks an
 * intent by tag and index and either embeds it as a child activity in the content area or launches
 * it as a normal activity. Menu callbacks go to the current child by reflection.
 */
package com.evvevia.widget;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evvevia.util.PixelUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TabbarHost extends ActivityGroup implements View.OnClickListener{
	protected LocalActivityManager _activityManager;
	protected RelativeLayout _mainFrameLayout;
	protected LinearLayout _segmentLayout;
	protected LinearLayout _contentViewLayout;
	
	final static int ID_SEGMENT_LAYOUT = 0x100;
	final static int ID_CONTENT_LAYOUT = 0x101;

	final static int MARGIN = 5;
	/**
	 * Maps each tag to its button, badge and enable flag; adding a tag again replaces the entry,
	 * but the older button stays in the strip.
	 */
	private Map<String, _ButtonData> _buttons;
	/**
	 * Every intent added for a tag, in call order, nulls included; setSelect and nextTab index
	 * into this list.
	 */
	private Map<String, ArrayList<Intent>> _intents;
	/**
	 * Last index selected for a tag whose intent was non-null; a tag never selected that way has
	 * no entry.
	 */
	private Map<String, Integer> _activeIntent;
	/**
	 * Tag of the last enabled setSelect call, set whether or not an activity started; it decides
	 * the SINGLE_TOP flag.
	 */
	private String _currentTag = null;


	@Override
	protected void onResume() {
		super.onResume();
		// Cookies sync only while this host is resumed; getInstance relies on onCreate having
		// called createInstance.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Activity activity = _activityManager.getCurrentActivity();
		if(activity != null){
			try{
				// Delegate to the current child activity if it provides a custom handler
				Method m = (activity.getClass().getMethod("onCreateOptionsMenuCustom", Menu.class));

				// Any exception, such as a missing method or a result that is not a boolean, lands
				// in the catch, and the default handling below runs.
				return (Boolean)m.invoke(activity, menu);
			}
			catch(Exception e){
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Activity activity = _activityManager.getCurrentActivity();

		if(activity != null){
			try{
				// Same reflective hand-off as menu creation, with onOptionsItemSelectedCustom
				// taking the MenuItem.
				Method m = (activity.getClass().getMethod("onOptionsItemSelectedCustom", MenuItem.class));

				return (Boolean)m.invoke(activity, item);
			}
			catch(Exception e){
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Width and height of the strip container, WRAP_CONTENT by default; addImageButton also reads
	 * the height as a pixel size when it is not negative.
	 */
	protected int getSegmentWidth(){
		return LayoutParams.WRAP_CONTENT;
	}

	protected int getSegmentHeight(){
		return LayoutParams.WRAP_CONTENT;
	}
	protected int getBackgroundColor(){
		return Color.WHITE;
	}
	/**
	 * Divider height, 0 by default; onCreate adds the line only when this is above 0.
	 */
	protected int getLineHeight(){
		return 0;
	}
	protected int getLineColor(){
		return 0xFFE8E8E8;
	}
	/**
	 * Optional view pinned to the bottom; when it is non-null the content area is kept above it.
	 */
	protected  View getBottomView(){
		return null;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CookieSyncManager.createInstance(this);

		// The menu and selection methods use this manager without a null check, so it has to be
		// set here first.
		_activityManager = this.getLocalActivityManager();

		RelativeLayout segmentMainLayout = new RelativeLayout(this);
		
		RelativeLayout contentMainLayout = new RelativeLayout(this);


		FrameLayout.LayoutParams contentMainParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentMainLayout.setLayoutParams(contentMainParams);
		_mainFrameLayout = contentMainLayout;

		_segmentLayout = new LinearLayout(this);
		_contentViewLayout = new LinearLayout(this);


		// These ids let the RelativeLayout rules refer to sibling views.
		segmentMainLayout.setId(ID_SEGMENT_LAYOUT);
		_contentViewLayout.setId(ID_CONTENT_LAYOUT);

		RelativeLayout.LayoutParams segmentParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);


		
		segmentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,1);
		segmentParams.addRule(RelativeLayout.CENTER_HORIZONTAL,1);
		
		// If the divider is added later, this BELOW rule is overwritten by one that places the
		// content under the line.
		contentParams.addRule(RelativeLayout.BELOW,segmentMainLayout.getId());
		
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,1);

		{
			int margin = PixelUtil.PixelFromDP(getApplicationContext(), MARGIN);
			segmentParams.bottomMargin = margin;
			segmentParams.rightMargin = margin;
			segmentParams.topMargin = margin;
			segmentParams.leftMargin = margin;
		}
		View bottomView = this.getBottomView();
		if(bottomView != null){
			// A fixed id, so the content area can be placed ABOVE it; any id the subclass gave the
			// view is replaced.
			bottomView.setId(0x9987);
			bottomView.setLayoutParams(bottomParams);
			contentParams.addRule(RelativeLayout.ABOVE, bottomView.getId());
		}

		_segmentLayout.setLayoutParams(segmentParams);
		_contentViewLayout.setLayoutParams(contentParams);

		FrameLayout.LayoutParams mainlayoutParams = new FrameLayout.LayoutParams(getSegmentWidth(), getSegmentHeight());
		segmentMainLayout.setLayoutParams(mainlayoutParams);
		segmentMainLayout.setBackgroundColor(getBackgroundColor());

		segmentMainLayout.addView(_segmentLayout);
		
		// When a drawable is given, it replaces the background color set just above.
		Drawable segmentBack = getSegmentBackground();
		if(segmentBack != null){
			segmentMainLayout.setBackgroundDrawable(segmentBack);
		}
		


		LinearLayout line = new LinearLayout(this);
		RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getLineHeight());
		lineParams.addRule(RelativeLayout.BELOW, segmentMainLayout.getId());
		line.setId(0x102);
		line.setBackgroundColor(getLineColor());
		line.setLayoutParams(lineParams);
		
		contentMainLayout.addView(segmentMainLayout);
		
		if(getLineHeight() > 0) {
			// addRule with the same verb overwrites the earlier value, so the content moves from
			// under the strip to under the line.
			contentParams.addRule(RelativeLayout.BELOW, line.getId());
			contentMainLayout.addView(line);
		}
		
		
		// The content area is added before the bottom view, but the ABOVE rule still keeps it
		// above that view.
		contentMainLayout.addView(_contentViewLayout);
		
		if(bottomView != null)
			contentMainLayout.addView(bottomView);

		this.setContentView(_mainFrameLayout);

		// These maps are created only here, so addImageButton, setSelect and the badge setters
		// need onCreate to have run.
		_buttons = new HashMap<String, TabbarHost._ButtonData>();
		_intents = new HashMap<String, ArrayList<Intent>>();
		_activeIntent = new HashMap<String, Integer>();

	}
	
	protected Drawable getSegmentBackground(){
		return null;
	}
	
	protected int getButtonMargin(){
		return PixelUtil.PixelFromDP(getApplicationContext(), MARGIN);
	}
	protected int getBadgeColor(){
		return Color.RED;
	}
	protected int getBadgeTextColor(){
		return Color.WHITE;
	}
	/**
	 * Calling this twice with one tag adds a second button and puts the second intent at index 1
	 * of that tag's list. isSelectable travels as an extra on the intent, and setSelect reads it
	 * to choose between embedding and launching.
	 */
	public void addImageButton(final String tag, final int src, boolean isSelectable, Intent intent){
		ImageButton btn = new ImageButton(this);
		btn.setTag(tag);

		btn.setImageResource(src);
		btn.setBackgroundColor(Color.TRANSPARENT);

		btn.setOnClickListener(this);

		btn.setAdjustViewBounds(true);
		btn.setPadding(0,0,0,0);

		RelativeLayout btnLayout = new RelativeLayout(this);
	
		btnLayout.addView(btn, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		
		// The badge is a 21 dp square in the button's top-right corner and stays hidden until
		// setBadgeText gives it text.
		int w = PixelUtil.PixelFromDP(this.getApplicationContext(), 21);
		BadgeView badge = new BadgeView(this);
		RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(w,w);
		badgeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);
		badgeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,1);
		badge.setTextColor(getBadgeTextColor());
		badge.setBackgroundColor(getBadgeColor());
		badge.setVisibility(View.INVISIBLE);

		btnLayout.addView(badge, badgeParams);

		// Derives button size from getSegmentHeight(), taken as pixels. Example: a height of 60 px
		// with a 5 dp margin at density 2 (10 px) gives w = 40, so the button is 50 wide and 40
		// high. The default WRAP_CONTENT is no pixel size: the button then wraps its image.
		w = getSegmentHeight() - PixelUtil.PixelFromDP(getApplicationContext(), MARGIN) * 2;
		// Weight 1 makes the buttons share any spare strip width equally.
		LinearLayout.LayoutParams layoutParam = getSegmentHeight() < 0 ? new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f) : new LinearLayout.LayoutParams(w * 10 / 8, w, 1f);

		layoutParam.leftMargin = layoutParam.rightMargin = getButtonMargin();

		_segmentLayout.addView(btnLayout, layoutParam);

		// Buttons start enabled.
		_buttons.put(tag, new _ButtonData(btn, badge, true));

		if(intent != null){
			// The extra is written into the caller's own Intent object, the same object stored
			// below.
			intent.putExtra("isSelectable", isSelectable);
		}

		ArrayList<Intent> arrIntent = _intents.get(tag);
		if(arrIntent == null){
			arrIntent = new ArrayList<Intent>();
			_intents.put(tag, arrIntent);
		}
		arrIntent.add(intent);
	}
	
	protected View getButton(String tag){
		return _buttons.get(tag)._imgButton;
	}
	protected View getBadge(String tag){
		return _buttons.get(tag)._badge;
	}

	/**
	 * Null or empty text hides and clears the badge; any other text shows it. For an unknown tag
	 * the lookup returns null and the exception is caught, so nothing changes.
	 */
	public void setBadgeText(final String tag, final String text){
		try{
			BadgeView badge = _buttons.get(tag)._badge;
	
			if(text == null || text.length() == 0){
				badge.setVisibility(View.INVISIBLE);
				badge.setText("");
			}
			else {
				badge.setVisibility(View.VISIBLE);
				badge.setText(text);
			}
		}
		catch(Exception e){
			
		}
	}
	public void setBadgeBackColor(final String tag, final int color){
		try{
			BadgeView badge = _buttons.get(tag)._badge;
	
			badge.setBackgroundColor(color);
		}
		catch(Exception e){
			
		}
	}
	/**
	 * Shows view and sets every other child to GONE. A view that is not yet a child is appended at
	 * full size. Hidden children are kept, so earlier tabs keep their windows.
	 */
	protected void setContent(View view){
		boolean found = false;
		for(int i=0 ; i<_contentViewLayout.getChildCount() ; i++){
			View v = _contentViewLayout.getChildAt(i);
			if(v == view){
				v.setVisibility(View.VISIBLE);
				found = true;
			}
			else{
				v.setVisibility(View.GONE);
			}
		}
		if(found == false){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			_contentViewLayout.addView(view, params);
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * setSelect ignores a disabled tag, so clicks and nextTab on it do nothing; an unknown tag is
	 * ignored here.
	 */
	public void setEnable(final String tag, boolean enable){
		_ButtonData data = _buttons.get(tag);
		if(data != null){
			data._isEnable = enable;
		}
	}
	
	protected void setSelect(String tag){
		setSelect(tag,0);
	}
	
	public int getActiveTab(String tag){
		return _activeIntent.get(tag);
	}
	
	/**
	 * Needs an _activeIntent entry for tag. Example: with 3 intents and active index 2, index
	 * becomes 3, which is not below 3, so index 0 is selected.
	 */
	public void nextTab(String tag) {
		int index = getActiveTab(tag);
		ArrayList<Intent> arrIntent = _intents.get(tag);
		
		index++;
		if (index >= arrIntent.size()) 
			index = 0;
		setSelect(tag, index);
	}
	
	/**
	 * If the tag has no list or index is out of range, the catch leaves intent null and
	 * _activeIntent unchanged.
	 */
	protected void setSelect(String tag,int index){
		_ButtonData data = _buttons.get(tag);
		if(data != null && data._isEnable){
			View v = data._imgButton;
			
			Intent intent = null;
			try{
				ArrayList<Intent> arrIntent = _intents.get(tag);
				intent = arrIntent.get(index);
				if(intent != null){
					_activeIntent.put(tag,index);
				}
			}
			catch(Exception e){
			}
			
			// An intent without extras counts as not selectable.
			boolean isSelectable = false;
			if(intent != null && intent.getExtras() != null)
				isSelectable = intent.getExtras().getBoolean("isSelectable");

			if(isSelectable){
				if(intent != null){
					// Only one button shows as selected: all are cleared, then this tag's button
					// is set.
					Iterator<_ButtonData> it = _buttons.values().iterator();
					while(it.hasNext()){
						View view = it.next()._imgButton;
						if(view != null)
							view.setSelected(false);
					}

					if(v != null)
						v.setSelected(true);

					// Reselecting the current tab reuses the top activity instead of stacking a new one
					if(_currentTag != null && _currentTag.equalsIgnoreCase(tag))
						intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					else
						intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_SINGLE_TOP);

					// The tag is the child id, so each tag holds one child at a time, and
					// switching intents within a tag replaces it and drops the old child's view.
					Activity old = _activityManager.getActivity(tag);
					// The child's window decor view is what the content area shows.
					View view = _activityManager.startActivity(tag, intent).getDecorView();
					if(old != null && old.getWindow().getDecorView() != view)
						_contentViewLayout.removeView(old.getWindow().getDecorView());
					setContent(view);

					view.requestFocus();
				}
			}
			else{
				// A non-selectable intent opens as an ordinary activity, and the buttons keep
				// their selected state.
				if(intent != null)
					startActivity(intent);
			}

			// Recorded even when no intent ran, so the next selection of this tag gets SINGLE_TOP.
			_currentTag = tag;
		}

	}
	
	@Override
	public void onClick(View v) {
		// A click always selects index 0, not the tag's active index.
		String tag = v.getTag().toString();
		setSelect(tag,0);

	}

	/**
	 * Per-button state: the image button, its badge, and whether setSelect reacts to it.
	 */
	public class _ButtonData{
		public _ButtonData(ImageButton btn, BadgeView badge, boolean enable) {
			_isEnable = enable;
			_imgButton = btn;
			_badge = badge;
		}
		boolean _isEnable;
		ImageButton _imgButton;
		BadgeView _badge;

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
}
