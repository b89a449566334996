package com.velbevan.mcalendarglb;

import android.app.Activity;
import android.os.Bundle;

import com.velbevan.mcalendarglb.localization.ILocaleChanger;
import com.evvevia.util.NotificationCenter;

/**
 * Base of the app's activities. An activity that is an ILocaleChanger gets onLocaleChanged once
 * its content view is set and again on every "NotificationLocaleChanged".
 */
public class BaseActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The observer is bound by method name, so notificationLocaleChanged must stay public.
		NotificationCenter.instance().addObserver("NotificationLocaleChanged", this, "notificationLocaleChanged");
	}
	
	@Override
	protected void onDestroy()
	{
		NotificationCenter.instance().removeObserver("NotificationLocaleChanged", this);
		super.onDestroy();
	}
	
	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		notificationLocaleChanged(null);
	}
	
	/**
	 * Banners belong to the Adrib build only. This build bundles no banner SDK, so with
	 * Features.Adrib off no ad view is added.
	 */
	protected void initAd()
	{
	}
	
	public void notificationLocaleChanged(Object userInfo)
	{
		if (this instanceof ILocaleChanger)
			((ILocaleChanger)this).onLocaleChanged((ILocaleChanger)this);
	}
}
