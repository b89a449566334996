/*
 * Hosts a bottom bar of image buttons, each keyed by a string tag, and shows the activity a button
 * selects in the content area above it. onCreate must run first because it looks up the layouts
 * and creates the maps. addImageButton then registers a button and appends its intent to that
 * tag's list. A click calls setSelect, which either embeds the intent's activity through the
 * LocalActivityManager or launches it separately when it is not marked selectable. nextTab cycles
 * through a tag's intents, and locale notifications reload the button images and forward the
 * change to embedded activities.
 */
package com.velbevan.mcalendarglb;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velbevan.mcalendarglb.localization.ILocaleChanger;
import com.evvevia.util.NotificationCenter;
import com.evvevia.util.Splash;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ToolbarHost extends ActivityGroup implements View.OnClickListener
{
	/**
	 * Invoked by setSelect on every selection of an enabled tag, before any activity starts, even
	 * when no intent exists at the requested index.
	 */
	public static interface TabButtonListener
	{
		public void onSelected(String tag, int index);
	}
	/**
	 * Per-tag button state; _imageResId is kept so notificationLocaleChanged can reload the
	 * drawable after a locale change.
	 */
	public class _ButtonData
	{
		boolean				_isEnable;
		ImageButton			_imgButton;
		TabButtonListener	_listener;
		int					_imageResId;
		
		public _ButtonData(ImageButton btn, boolean enable, TabButtonListener listener, int imageResId)
		{
			_isEnable = enable;
			_imgButton = btn;
			_listener = listener;
			_imageResId = imageResId;
		}
	};
	protected LocalActivityManager	_activityManager;
	protected FrameLayout			_mainFrameLayout;
	protected LinearLayout			_contentViewLayout;
	protected LinearLayout			_bottomBarLayout;
	protected LinearLayout.LayoutParams	_contentViewLayoutParams;
	private Map<String, _ButtonData>	_buttons;
	/**
	 * Maps each tag to its intents in the order addImageButton added them; a list position is the
	 * index setSelect and nextTab use.
	 */
	private Map<String, ArrayList<Intent>>	_intents;
	/**
	 * Holds the last index per tag that resolved to a non-null intent.
	 */
	private Map<String, Integer>		_activeIntent;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The CookieSyncManager instance used here is created in onCreate, which runs before
		// onResume.
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Splash splash = (Splash)findViewById(R.id.splash);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The observer is bound by method name, so notificationLocaleChanged must keep that name
		// and its single Object parameter.
		NotificationCenter.instance().addObserver("NotificationLocaleChanged", this, "notificationLocaleChanged");
		
		Calendar calendar = Calendar.getInstance();
		
		setContentView(R.layout.toolbarhost);
		
		CookieSyncManager.createInstance(this);
		
		_activityManager = getLocalActivityManager();
		
		_mainFrameLayout = (FrameLayout)findViewById(R.id.mainFrameLayout);
		_contentViewLayout = (LinearLayout)findViewById(R.id.contentViewLayout);
		_bottomBarLayout = (LinearLayout)findViewById(R.id.bottomBar);
		
		// One shared params object, filling the content layout, is used for every embedded view.
		_contentViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

		_buttons = new HashMap<String, _ButtonData>();
		_intents = new HashMap<String, ArrayList<Intent>>();
		_activeIntent = new HashMap<String, Integer>();
	}

	/**
	 * Each call adds a new button view, but a repeated tag replaces the map entry while its intent
	 * is appended. For example, two calls with "home" give intents at indices 0 and 1. A null
	 * intent still takes a slot, so selecting that index starts nothing.
	 */
	public void addImageButton(String tag, int src, boolean isSelectable, Intent intent, TabButtonListener listener)
	{
		ImageButton btn = new ImageButton(this);
		btn.setTag(tag);
		btn.setImageResource(src);
		btn.setBackgroundColor(0);
		btn.setOnClickListener(this);
		btn.setScaleType(ImageView.ScaleType.FIT_XY);
		btn.setPadding(0, 0, 0, 0);
		
		// A weight of 1 on every button splits the bar width equally among them.
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f);
		
		_bottomBarLayout.addView(btn, layoutParam);
		
		_buttons.put(tag, new _ButtonData(btn, true, listener, src));
		
		if(intent != null)
			intent.putExtra("isSelectable", isSelectable);
		
		ArrayList<Intent> arrIntent = _intents.get(tag);

		if(arrIntent == null)
		{
			arrIntent = new ArrayList<Intent>();
			_intents.put(tag, arrIntent);
		}
		
		arrIntent.add(intent);
	}
	
	/**
	 * The tag must already be registered, or the lookup yields null.
	 */
	protected View getButton(String tag)
	{
		return _buttons.get(tag)._imgButton;
	}
	
	/**
	 * Shows only the given view and hides the others with GONE, so they take no space. A view is
	 * matched by identity and added only once, then reused.
	 */
	protected void setContent(View view)
	{
		boolean found = false;
		
		for(int i=0; i<_contentViewLayout.getChildCount(); i++)
		{
			View v = _contentViewLayout.getChildAt(i);
			
			if(v == view)
			{
				v.setVisibility(View.VISIBLE);
				
				found = true;
			}
			else
			{
				v.setVisibility(View.GONE);
			}
		}
			
		if(!found)
		{
			_contentViewLayout.addView(view, _contentViewLayoutParams);
			
			view.setVisibility(View.VISIBLE);
		}
	}

	public void setEnable(String tag, boolean enable)
	{
		_ButtonData data = _buttons.get(tag);
		if(data != null)
			data._isEnable = enable;
	}
	
	protected void setSelect(String tag)
	{
		setSelect(tag, 0);
	}

	/**
	 * Requires that setSelect has already recorded an index for this tag.
	 */
	public int getActiveTab(String tag)
	{
		return _activeIntent.get(tag);
	}
	
	/**
	 * Wraps to the first intent, so with three intents an active index of 2 becomes 0.
	 */
	public void nextTab(String tag)
	{
		int index = getActiveTab(tag);
		ArrayList<Intent> arrIntent = _intents.get(tag);

		index++;
		
		if(index >= arrIntent.size())
			index = 0;

		setSelect(tag, index);

	}
	protected void setSelect(String tag, int index)
	{
		_ButtonData data = _buttons.get(tag);
		// Unknown or disabled tags are ignored entirely, and their listener is not called.
		if(data != null && data._isEnable)
		{
			View v = data._imgButton;
			Intent intent = null;
			
			// A missing list or out-of-range index is swallowed and leaves intent null, so nothing
			// starts while the listener still fires.
			try
			{
				ArrayList<Intent> arrIntent = _intents.get(tag);
				intent = arrIntent.get(index);
				
				if(intent != null)
					_activeIntent.put(tag, index);
			} 
			catch(Exception e) {	}
			
			// Without extras the intent counts as not selectable and is launched separately.
			boolean isSelectable = intent != null && intent.getExtras() != null? intent.getExtras().getBoolean("isSelectable") : false;
			
			if(data._listener != null)
				data._listener.onSelected(tag, index);
			
			if(isSelectable)
			{
				if(intent != null)
				{
					// Clears the selected state of every button so that only the chosen one is
					// marked.
					Iterator<_ButtonData> it = _buttons.values().iterator(); 
					while(it.hasNext())
					{
						View view = it.next()._imgButton;
						
						if(view != null)
							view.setSelected(false);
					}
					
					if(v != null)
						v.setSelected(true);
						
				    // Runs the activity under the tag as its id and places its window's decor view
				    // in the content area.
				    Window window = _activityManager.startActivity(tag, intent);
				    View view = window.getDecorView();
				    setContent(view);
				    
				    return;
				}
			}
			else
			{
				if(intent != null)
				{
					// Non-selectable intents open as a separate activity and are counted in the
					// application's subActivityCount.
					startActivity(intent);
					
					((MainApp)getApplication()).subActivityCount++;
				}
			}
		}
	}
	
	/**
	 * Screens the tabs start are counted too, so MainActivity's return from them is not a return
	 * to the app.
	 */
	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options)
	{
		super.startActivityFromChild(child, intent, requestCode, options);
		((MainApp)getApplication()).subActivityCount++;
	}
	
	/**
	 * A click always selects the tag's first intent; use nextTab to reach later ones.
	 */
	public void onClick(View v)
	{
		String tag = v.getTag().toString();
		setSelect(tag, 0);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Reloads each button's drawable from resources under the new locale. Activities are looked up
	 * by tag, the id setSelect uses, so a tag never started yields null and fails the instanceof
	 * test.
	 */
	public void notificationLocaleChanged(Object userInfo)
	{
		Resources res = getResources();

		Iterator<String> iterKey = _buttons.keySet().iterator(); 
		while(iterKey.hasNext())
		{
			String key = iterKey.next();

			_ButtonData data = _buttons.get(key);
			Activity activity = _activityManager.getActivity(key);
			
            Drawable drawable = res.getDrawable(data._imageResId);
            
			data._imgButton.setImageDrawable(drawable);
			
			if(activity instanceof ILocaleChanger)
				((ILocaleChanger)activity).onLocaleChanged((ILocaleChanger)activity);
		}
	}

}
