/*
 * Main tab activity. onCreate first enforces a three-minute lockout keyed on security_error_time.
 * Only then does it build the tabs, the splash and the lock layout. The ad opt-in and hello calls
 * run once per activity instance, gated by _securityOnce. They run either on a resume that shows
 * no lock or when the lock layout is dismissed outside setting mode. MainApp.subActivityCount
 * decides whether a resume shows the lock and whether a stop backs up the calendar.
 */
package com.velbevan.mcalendarglb;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.velbevan.ezadsystem.EzAdSystem;
import com.velbevan.ezadsystem.util.AdUtil;
import com.velbevan.mcalendarglb.data.CalendarAdapter;
import com.velbevan.mcalendarglb.data.SettingUtil;
import com.velbevan.mcalendarglb.localization.ILocaleChanger;
import com.velbevan.mcalendarglb.localization.ResTable;
import com.velbevan.mcalendarglb.view.SecurityLayout;
import com.evvevia.util.LiveClient;
import com.evvevia.util.Splash;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tab host with home, test, talk and setting tabs. It runs the lock screen and the lockout after failed
 * passwords, and shows ads only for Korean UI language.
 */
public class MainActivity extends ToolbarHost
{
	static public final int 		MCC_KOREA = 450;
	static public final int 		MCC_CHINA = 460;
	static public final int 		MCC_JAPAN = 440;

	SecurityLayout					_securityLayout;
	boolean							_securityOnce = false;
	LiveClient 						_live;
	private Splash					_splash;
	
	/**
	 * Set once in onCreate from the locale. Every EzAdSystem call in this class checks it first.
	 */
	boolean							_availableAd;
    
    /**
     * The lock shows only when subActivityCount is zero or less and a password is set. Otherwise
     * the lock is hidden and the one-time ad calls may run. The counter is reset to 0 at the end
     * of every resume, so a later resume locks unless something raises the counter again.
     */
    @Override
	protected void onResume()
	{
    	super.onResume();
    	
    	// Opened on every resume, named after the package with an android. prefix. onPause closes
    	// it and sets it to null.
    	_live = new LiveClient("android." + getPackageName());
    	
    	int subActivityCount = ((MainApp)getApplication()).subActivityCount;
    	if (subActivityCount <= 0 && _securityLayout.getCurrentPassword().length() > 0) {
    		_securityLayout.show(false);
    	} else {
    		_securityLayout.hide();
    		
    		if (!_securityOnce) {
    			_securityOnce = true;
    			
    			if (_availableAd) {
	    			EzAdSystem.showOptin(this);
					EzAdSystem.hello(this);	
    			}
    		}
    	}
    	
    	((MainApp)getApplication()).subActivityCount = 0;
    	
    }
    
    @Override
	protected void onPause()
	{
    	super.onPause();
    	
    	_live.close();
    	_live = null;
    }
    
    @Override
	protected void onStart()
	{
    	super.onStart();
    }
    
    /**
     * Backs up the calendar only when subActivityCount is zero or less. Because onResume resets
     * the counter to 0, a positive value here must have been raised after the last resume.
     */
    @Override
	protected void onStop()
	{
    	super.onStop();
    	
    	int subActivityCount = ((MainApp)getApplication()).subActivityCount;
    	if (subActivityCount <= 0) {
			CalendarAdapter.instance().backup();
    	}
    }

    /**
     * With ads on, requestBye handles the back press, and the default back action runs only if it
     * throws. Without ads, back works normally.
     */
    @Override
    public void onBackPressed() {
		if (_availableAd) {
	    	try {
	    		EzAdSystem.requestBye(this);
	    	} catch (Exception e) {
	    		super.onBackPressed();
	    	}
    	} else {
    		super.onBackPressed();
    	}
    }
    
    @Override
	public void onDestroy()
	{
        super.onDestroy();

        if (_availableAd)
        	EzAdSystem.destroyAllPopup();
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Configuration conf = getResources().getConfiguration();
		_availableAd = (conf.locale.getLanguage().equalsIgnoreCase("ko"));

    	if (_availableAd) {
			// The bubble margin, 100 dp converted to pixels for this display, is set before the ad
			// system is created.
			EzAdSystem.setBubbleBottomMargin(AdUtil.DP2PX(this, 100));
			EzAdSystem.create(this);
    	}

        // Lockout check: if less than three minutes (180000 ms) have passed since
        // security_error_time, the activity shows a toast and finishes without building any UI. A
        // stored 0 makes the elapsed time huge, so startup proceeds. Every successful start writes
        // 0 back.
        long errorTime = SettingUtil.getLong(this, "security_error_time", 0);
        Calendar now = new GregorianCalendar();
        
        if ( (now.getTimeInMillis() - errorTime) > (3 * 60 * 1000) ) {
        	SettingUtil.setLong(this, "security_error_time", 0L);
        	
			((MainApp)this.getApplication()).setMainActivity(this);
			CookieSyncManager.createInstance(this);
			
			_securityLayout = (SecurityLayout)findViewById(R.id.security);
			// When the lock layout is dismissed outside setting mode, this runs the once-only ad
			// calls that onResume skipped while the lock was showing. It passes getCurrentActivity
			// rather than this.
			_securityLayout.setDismissListener(new SecurityLayout.OnDismissListener() {
				@Override
				public void onDismiss() {
					
					if (!_securityLayout.getModeSetting()) {
						if (!_securityOnce) {
							_securityOnce = true;
							
							if (_availableAd) {
								EzAdSystem.showOptin(getCurrentActivity());
								EzAdSystem.hello(getCurrentActivity());
							}
						}
					}
				}
			});
			
			// Four tabs, each hosting an activity under a tag. Home is selected first, and setting
			// is explicitly enabled.
			addImageButton("home", R.drawable.button_tab_0, true, new Intent(this, HomeActivity.class), null);
			addImageButton("ptest", R.drawable.button_tab_1, true, new Intent(this, PtestHomeActivity.class), null);
			addImageButton("talk", R.drawable.button_tab_2, true, new Intent(this, TalkActivity.class), null);
			addImageButton("setting", R.drawable.button_tab_4, true, new Intent(this, SettingActivity.class), null);
			setSelect("home");
	        setEnable("setting", true);
	        
			_splash = (Splash)findViewById(R.id.splash);
			_splash.setVisibility(View.VISIBLE);
			
			// The splash stays up for one second. The Timer posts to this Handler on the UI
			// thread, which hides the splash. While help_add is 0, it also shows the quick-add
			// guide toast and stores 1, so the toast appears only once.
			final Handler handler = new Handler() {
		        public void handleMessage(Message msg) {
		        	_splash.setVisibility(View.GONE);
		        	
		        	boolean help_index_1 = SettingUtil.getLong(MainActivity.this, "help_add", 0) > 0 ? true:false;
		        	if (!help_index_1) {
		        		Toast toast = Toast.makeText(MainActivity.this, 
		        				ResTable.instance().getLocalizedString(R.string.main_guide_easy_add),
		        				Toast.LENGTH_LONG);
		        		toast.show();
		        		SettingUtil.setLong(MainActivity.this, "help_add", 1);
		        	}
		        }
		    };
		
		    TimerTask task = new TimerTask(){
		        public void run() 
		        {
		            if(handler != null){
		                handler.sendEmptyMessage(0);
		            }
		        }
		    };
		    Timer timer = new Timer();
		    timer.schedule(task, 1000); 
			
			registerC2DM();
			
        } else {
        	
        	// Subtracts the whole minutes elapsed, rounded down, from 3. For example, 70 seconds
        	// elapsed gives 3 - 1 = 2, and 179 seconds gives 3 - 2 = 1. The result fills the %d in
        	// the message.
        	long left = 3 - ((now.getTimeInMillis() - errorTime) / (60 * 1000));
			Toast.makeText(this,
					String.format("암호가 제한치 이상 잘못 입력되어 %d분 후에 다시 실행이 가능합니다.", left), 
					Toast.LENGTH_SHORT).show();
			finish();
        }
    }
	
	/**
	 * Asks the Google services package to register this app for C2DM push. An empty immutable
	 * broadcast PendingIntent is sent under app to identify the calling package, along with the
	 * sender account. Any failure is printed and ignored.
	 */
	public void registerC2DM() {
		try
		{
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			registrationIntent.setPackage("com.google.android.gsf");
			registrationIntent.putExtra("app",
				PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			registrationIntent.putExtra("sender", "app-sender@example.com");
			startService(registrationIntent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends the matching unregister intent with the same app extra and no sender. Any failure is
	 * printed and ignored.
	 */
	public void unRegisterC2DM() {
		try
		{
			Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
			unregIntent.setPackage("com.google.android.gsf");
			unregIntent.putExtra("app",
				PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			startService(unregIntent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Also passes the locale change to the lock layout when it implements ILocaleChanger.
     * instanceof yields false when the field is null.
     */
    @Override
	public void notificationLocaleChanged(Object userInfo) {
		super.notificationLocaleChanged(userInfo);
		
		if (_securityLayout instanceof ILocaleChanger) {
			_securityLayout.onLocaleChanged(_securityLayout);
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
	
}
