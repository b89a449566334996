/*
 * Receives the two C2DM broadcasts and turns them into either a one-time report of the
 * registration id to the app's server or a status-bar notification. onReceive dispatches by
 * action. A new registration id is stored in the package-named SharedPreferences and, unless the
 * c2dmRegistered flag is already true, POSTed on a background thread; an "ok" reply sets that
 * flag. A pushed message is read from string extras and mapped to the activity the notification
 * opens, trying subclass hooks first and built-in fallbacks after. The static methods start
 * registration and unregistration, and refreshC2DM clears the flag first so the next id is posted
 * again.
 */
package com.evvevia.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Subclasses must supply the server URL, its POST fields and the intent for an internal link id;
 * the two other hooks default to null.
 */
public abstract class C2DMReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored. getAction() is dereferenced directly, so the intent must
		// carry an action.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
			handleRegistration(context, intent);
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
			handleMessage(context, intent);
	}; 

    /**
     * Called with the newly received registration id; the returned URL is where that id is POSTed.
     */
    abstract protected String getC2DMRegisterUrl(Context context, String registration_id);
    /**
     * Form fields sent with that POST. Both hooks run on the receiver's thread, before the
     * background thread starts.
     */
    abstract protected ArrayList<NameValuePair> getC2DMRegisterPostData(Context context, String registration_id);
    /**
     * Builds the intent for a message's internal_link_id extra; consulted only when the key hook
     * produced no intent.
     */
    abstract protected Intent getInternalIntent(Context context, String internal_link_id);
    
	/**
	 * The checks run in order, so an error extra wins over unregistered, which wins over a new id.
	 */
	private void handleRegistration(Context context, Intent intent) 
	{
	    try
	    {
	        final String registration = intent.getStringExtra("registration_id"); 
	        // An error result changes no stored state.
	        if (intent.getStringExtra("error") != null)
	        {
	            // Registration failed, should try again later.
	        } 
	        else if (intent.getStringExtra("unregistered") != null)
	        {
	            // unregistration done
	            final SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE); 
	            // The flag is removed, not set to false. Either way the next registration posts
	            // its id, because the check below needs the flag both present and true.
	            settings.edit().remove("c2dmRegistered").commit();
	        } 
	        else if (registration != null)
	        {
	            final SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE); 
	            // Only a flag that is both present and true skips the post. A flag set false by
	            // clearRegisterFlag falls through and posts again.
	            if (settings.contains("c2dmRegistered")  &&
	                    settings.getBoolean("c2dmRegistered", false))
	            {
	                // Server already has registration_id
	            } 
	            else			
	            { 
	            	SharedPreferences.Editor e = settings.edit();
	            	// The id is stored before posting, whether or not the server later accepts it.
	            	e.putString("c2dmRegisterationId", registration);
	            	e.commit();
	
	        		final String url = getC2DMRegisterUrl(context, registration);
	        		final ArrayList<NameValuePair> postData = getC2DMRegisterPostData(context, registration);

	                PackageManager pkgManager = context.getPackageManager();
	            	String packagename = context.getPackageName();
	    	        String pkgVersion = "";
	    	        try {
	    	        	PackageInfo packageinfo = pkgManager.getPackageInfo(packagename, PackageManager.GET_META_DATA);
	    	        	pkgVersion = packageinfo.versionName;
	    	        } catch (Exception e1) {
	    	        }
	    	        
	    	        // Package name plus a space and versionName when one was read, e.g.
	    	        // "com.example.app 1.2"; if the lookup failed, just the package name.
	    	        final String userAgent = packagename
	    		                + (pkgVersion.length() > 0 ? " " + pkgVersion : "") ;
	        		
	        		// The POST runs off the receiver's thread and shares settings with it. The
	        		// flag is written only when the reply, trimmed and lower-cased, starts with
	        		// "ok"; e.g. " OK\n" passes, "error" does not.
	        		Thread thread = new Thread(new Runnable() {
	        			public void run() {
	        				String str = Util.postHttp(url, postData, 5000, userAgent);
	        				if( str.trim().toLowerCase().startsWith("ok") )
	        				{
	        	            	SharedPreferences.Editor e = settings.edit();
	        					e.putBoolean("c2dmRegistered", true);
	        					e.commit();
	        				}
	        			}
	        		});

	        		thread.start();
	            }
	        }
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }

	}
	
	/**
	 * Marks the id as not yet sent while leaving the key present, so the next registration id
	 * received is posted again.
	 */
	public static void clearRegisterFlag(Context context) 
	{
	    final SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE); 
	    SharedPreferences.Editor e = settings.edit();
	    e.putBoolean("c2dmRegistered", false);
	    e.commit();
	}
	
	/**
	 * Builds and shows one notification from a pushed message's string extras; protected so a
	 * subclass may replace it.
	 */
	protected void handleMessage(Context context, Intent intent)
	{
	    try
	    {
	        String title = intent.getStringExtra("title");
	        String body = intent.getStringExtra("body");
	        String ilid = intent.getStringExtra("internal_link_id");
	        String ilp = intent.getStringExtra("internal_link_path");
	        String link = intent.getStringExtra("link");
	        String elink = intent.getStringExtra("external_link");
	        String alert = intent.getStringExtra("alert_once");

	        String sound = intent.getStringExtra("enable_sound");
	        String vibrate = intent.getStringExtra("enable_vibrate");
	        String lights = intent.getStringExtra("enable_lights");
	        String icon = intent.getStringExtra("enable_icon");
	        
	        String key = intent.getStringExtra("key");
	        String value = intent.getStringExtra("value");
	        
	        // The single-argument URLDecoder.decode decodes with the platform default charset.
	        if( link != null )
				link = URLDecoder.decode(link);

	        if( elink != null )
				elink = URLDecoder.decode(elink);
	        
	        String packagename = context.getPackageName();
	        PackageManager pm = context.getPackageManager();
	        ApplicationInfo appinfo = pm.getApplicationInfo(packagename, 0);
			// Looks up the launcher activity of this package; its class name is used only by the
			// last fallback intent below.
			Map<String, String> appinfotxt = getAppInfo(context, packagename);
			String main_class = appinfotxt.get("name");
	        
			int icon_id = appinfo.icon;
			
			// Sound, vibrate and lights are each on when their extra is "true" (trimmed, any case)
			// or absent, and off for any other value. For example, enable_sound="false" with no
			// other extras gives DEFAULT_VIBRATE|DEFAULT_LIGHTS.
			int nmdefaults = 0;
			nmdefaults = (sound != null && sound.trim().equalsIgnoreCase("true")) ? Notification.DEFAULT_SOUND : 0;
			nmdefaults |= (vibrate != null && vibrate.trim().equalsIgnoreCase("true")) ? Notification.DEFAULT_VIBRATE : 0;
			nmdefaults |= (lights != null && lights.trim().equalsIgnoreCase("true")) ? Notification.DEFAULT_LIGHTS : 0;
			nmdefaults |= (sound == null) ? Notification.DEFAULT_SOUND : 0;
			nmdefaults |= (vibrate == null) ? Notification.DEFAULT_VIBRATE : 0;
			nmdefaults |= (lights == null) ? Notification.DEFAULT_LIGHTS : 0;
			
			Intent intentForNotification = null;
			
			// A non-empty key goes to getIntentForKey first. Its default returns null, so without
			// an override the link extras decide.
			if( key != null && key.length() > 0 )
				intentForNotification = getIntentForKey(context, key, value);
			
			if( intentForNotification == null )
			{
		        // Link extras are tried in fixed priority: internal id, internal path, external
		        // link, then the app's launcher activity with link as the "url" extra (null when
		        // absent). A null from the first two hooks is not replaced by a later branch.
		        if( ilid != null && ilid.length() > 0 )
		            intentForNotification = getInternalIntent(context, ilid);
		        else if( ilp != null && ilp.length() > 0 )
		            intentForNotification = getInternalIntentPath(context, ilp);
		        else if( elink != null && elink.length() > 0 )
		        {
		        	intentForNotification = new Intent(Intent.ACTION_VIEW);
		        	intentForNotification.setData(Uri.parse(elink));
		            // An external link swaps the app icon for the system download icon unless
		            // enable_icon is "true".
		            if( icon == null || !icon.trim().equalsIgnoreCase("true") )
		            	icon_id = android.R.drawable.stat_sys_download;
		        }
		        else
		        {
		        	intentForNotification = new Intent();
		        	intentForNotification.setClassName(packagename, main_class);
		        	intentForNotification.putExtra("url", link);
		        }
			}
            
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = new Notification(icon_id, title, System.currentTimeMillis());
            // Request code 0 with FLAG_UPDATE_CURRENT: when the intent matches an existing
            // PendingIntent, that PendingIntent's extras are replaced by this message's.
            PendingIntent pi = PendingIntent.getActivity(context,
            		0,
            		intentForNotification,
            		PendingIntent.FLAG_UPDATE_CURRENT);

            n.icon = icon_id;
            n.setLatestEventInfo(context, title, body, pi);
            n.defaults = nmdefaults;
            // Auto-cancel removes the notification when it is tapped. Flags are assigned rather
            // than or-ed, so only the alert_once bit below can be added to it.
            n.flags = Notification.FLAG_AUTO_CANCEL;
            
            if( alert != null && alert.trim().equalsIgnoreCase("true") )
            	n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            
            // The fixed id 1 makes each new message replace the one shown before instead of
            // stacking.
            nm.notify(1, n);
            
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

	/**
	 * Hook for internal_link_path. The default returns null, and handleMessage tries no other
	 * branch after this one.
	 */
	protected Intent getInternalIntentPath(Context context, String full_path)
	{
		return null;
	}
	
	/**
	 * Default null lets handleMessage fall through to the link extras.
	 */
	protected Intent getIntentForKey(Context context, String key, String value)
	{
		return null;
	}
	
	/**
	 * Scans the launcher activities and returns the label and class name of the first one in
	 * packagename, or null if none belongs to it.
	 */
	private Map<String, String> getAppInfo(Context context, String packagename)
	{
		Map<String, String> ret = null;
		PackageManager pm = context.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);

		if (pkgAppsList != null) {
		    for (ResolveInfo i : pkgAppsList) {
		    	if( i.activityInfo.applicationInfo.packageName.compareTo(packagename) == 0 )
		    	{
		    		ret = new HashMap<String,String>();
		    		ret.put("label", context.getString(i.activityInfo.applicationInfo.labelRes));
		    		ret.put("name", i.activityInfo.name);
		    		break;
		    	}
		    }
		}
		
		return ret;
	}
	
	
    /**
     * Asks the Google services framework package to register this app for C2DM. The result arrives
     * later as a REGISTRATION broadcast, handled above.
     */
    public static void registerC2DM(Context context)
    {
		try
		{
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			registrationIntent.setPackage("com.google.android.gsf");
			Intent appIntent = new Intent();
			// The "app" extra is a PendingIntent over an empty intent; it tells the service which
			// application is calling.
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, appIntent, 0)); 
			// The sender extra names the account allowed to push to this app.
			registrationIntent.putExtra("sender", "push-sender@mail.example");
			context.startService(registrationIntent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * The reply comes back as a REGISTRATION broadcast with the "unregistered" extra, which
     * removes the stored flag.
     */
    public static void unRegisterC2DM(Context context)
    {
		try
		{
			Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
			unregIntent.setPackage("com.google.android.gsf");
			unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			context.startService(unregIntent); 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Order matters: the flag is cleared first, so the id from the new registration is posted even
     * if it matches the stored one.
     */
    public static void refreshC2DM(Context context)
    {
    	clearRegisterFlag(context);
    	registerC2DM(context);
    }
}
