/*
 * Base GCM intent service that reports the registration id to a server and shows a notification
 * for each pushed message. request registers through GCMRegistrar only when no id is stored.
 * onRegistered then calls the overridable onRegistered(regId) hook and posts the id, device data
 * and any extra fields to the static URL on a background thread. handleMessage reads the message
 * extras, picks the intent to open through subclass hooks and fallbacks, and builds the
 * notification with Notification.Builder on Jelly Bean and later, or with the older API below
 * that.
 */
package com.evvevia.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GCMIntentServiceBaseUtil extends GCMBaseIntentService {
	public static final String LOG_TAG = "GCM";

	/**
	 * Static and mutable. The posting thread reads it when it runs, so setRegURL affects every
	 * later post.
	 */
	public static String URL = "http://www.service.example/app/common/reg.html";

	
	public static void setRegURL(String urlStr)
	{
		URL = urlStr;
	}
	
	@Override
	protected void onError(Context context, String error) {
		Log.e(LOG_TAG, "onError: " + error);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(LOG_TAG, "onMessage");
		handleMessage(context, intent);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.i(LOG_TAG, "onRegistered");
		// The subclass hook runs before the server post starts.
		onRegistered(regId);
		
		// Automatic registration sends no extra fields.
		registerUserServer(context, regId, null);
	}
	
	/**
	 * Empty hook for subclasses to receive the new id.
	 */
	protected void onRegistered(String regId)
	{
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i(LOG_TAG, "onUnregistered");
	}

	
	/**
	 * Supplies _handlerMainThread, which is created when the service object is constructed.
	 */
	@Override
	public Handler getMainThreadHandler() {
		return _handlerMainThread;
	}
	
	static public void request(Context ctx, String projectId)
	{
		try
		{
			// These throw if the device or manifest cannot support GCM; the catch then skips
			// registration.
			GCMRegistrar.checkDevice(ctx);
			GCMRegistrar.checkManifest(ctx);
					
			String regId = GCMRegistrar.getRegistrationId(ctx);

			// Only a missing or empty stored id triggers registration; the id arrives later
			// through onRegistered.
			if (regId == null || regId.length() == 0) {
				GCMRegistrar.register(ctx, projectId);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts a stored id now, or starts registration so that onRegistered posts the id when it
	 * arrives.
	 */
	static public void registerUserServer(Context ctx, String projectId)
	{
		String regId = GCMRegistrar.getRegistrationId(ctx);

		if (regId == null || regId.length() == 0) {
			request(ctx, projectId);
		}
		else {
			registerUserServer(ctx, regId, null);
		}
	}
	
	static public void registerUserServer(Context ctx, String regId, ArrayList<NameValuePair> extraPosts)
	{
		PackageManager pkgManager = ctx.getPackageManager();
    	String packagename = ctx.getPackageName();
        String pkgVersion = "";
        try {
        	PackageInfo packageinfo = pkgManager.getPackageInfo(packagename, PackageManager.GET_META_DATA);
        	pkgVersion = packageinfo.versionName;
        } catch (Exception e1) {
        }
        
        // User agent is the package name plus a space and versionName when one was read, e.g.
        // "com.example.app 1.2".
        final String userAgent = packagename
	                + (pkgVersion.length() > 0 ? " " + pkgVersion : "") ;
        
		String deviceId = Util.getDeviceId(ctx);
		
		final ArrayList<NameValuePair> posts = new ArrayList<NameValuePair>();
		posts.add(new BasicNameValuePair("q_nm_device","android"));
		// One specific package sends a fixed connkey. All others send "android." plus the package
		// name, e.g. "android.com.example.app".
		if( packagename.compareToIgnoreCase("com.velbevan.dateguide" ) == 0 )
			posts.add(new BasicNameValuePair("q_id_connkey","android-dateguide"));
		else
			posts.add(new BasicNameValuePair("q_id_connkey","android." + packagename));
		posts.add(new BasicNameValuePair("q_id_device",deviceId));
		posts.add(new BasicNameValuePair("q_id_push",regId));
		posts.add(new BasicNameValuePair("q_tg_comment","1"));
		
		// extraPosts are appended after the fixed fields, so a caller field with the same name is
		// sent twice.
		if( extraPosts != null && extraPosts.size() > 0 )
			posts.addAll(extraPosts);
		
		// The reply is only logged. No flag records success, so every call posts again.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				String str = Util.postHttp(URL, posts, 5000, userAgent);
				Log.i("GCM","Registered Server: " + str);
			}
		});

		thread.start();
	}

	protected Handler _handlerMainThread = new Handler();

	@SuppressLint("NewApi")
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
	        
	        // Decoded explicitly as UTF-8; e.g. "a%20b" and "a+b" both become "a b".
	        if( link != null )
				link = URLDecoder.decode(link, "UTF-8");

	        if( elink != null )
				elink = URLDecoder.decode(elink, "UTF-8");
	        
	        String packagename = context.getPackageName();
	        PackageManager pm = context.getPackageManager();
	        ApplicationInfo appinfo = pm.getApplicationInfo(packagename, 0);
			Map<String, String> appinfotxt = getAppInfo(context, packagename);
			String main_class = appinfotxt.get("name");
	        
			int icon_id = appinfo.icon;
			
			// Sound, vibrate and lights are each on when their extra is "true" (trimmed, any case)
			// or absent, and off otherwise. For example, enable_vibrate="no" alone gives
			// DEFAULT_SOUND|DEFAULT_LIGHTS.
			int nmdefaults = 0;
			nmdefaults = (sound != null && sound.trim().equalsIgnoreCase("true")) ? Notification.DEFAULT_SOUND : 0;
			nmdefaults |= (vibrate != null && vibrate.trim().equalsIgnoreCase("true")) ? Notification.DEFAULT_VIBRATE : 0;
			nmdefaults |= (lights != null && lights.trim().equalsIgnoreCase("true")) ? Notification.DEFAULT_LIGHTS : 0;
			nmdefaults |= (sound == null) ? Notification.DEFAULT_SOUND : 0;
			nmdefaults |= (vibrate == null) ? Notification.DEFAULT_VIBRATE : 0;
			nmdefaults |= (lights == null) ? Notification.DEFAULT_LIGHTS : 0;
			
			Intent intentForNotification = null;
			
			// A non-empty key is tried first. The default hook returns null, so the link extras
			// decide unless a subclass overrides it.
			if( key != null && key.length() > 0 )
				intentForNotification = getIntentForKey(context, key, value);
			
			if( intentForNotification == null )
			{
		        // Fixed priority: internal id, internal path, external link, then the launcher
		        // activity with link as the "url" extra. A null from the first two hooks stays
		        // null.
		        if( ilid != null && ilid.length() > 0 )
		            intentForNotification = getInternalIntent(context, ilid);
		        else if( ilp != null && ilp.length() > 0 )
		            intentForNotification = getInternalIntentPath(context, ilp);
		        else if( elink != null && elink.length() > 0 )
		        {
		        	intentForNotification = new Intent(Intent.ACTION_VIEW);
		        	intentForNotification.setData(Uri.parse(elink));
		            // An external link uses the system download icon unless enable_icon is "true".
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
            // Request code 0 with FLAG_UPDATE_CURRENT: a matching existing PendingIntent gets this
            // message's extras.
            PendingIntent pi = PendingIntent.getActivity(context,
            		0,
            		intentForNotification,
            		PendingIntent.FLAG_UPDATE_CURRENT);
            
            Notification n = null;
            
            // Both branches set title, text, icon and content intent. defaults and flags are
            // assigned after either branch, overwriting whatever the builder set.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
            {
                n =  (new Notification.Builder(context))
                		.setContentTitle(title)
                		.setContentText(body)
                		.setSmallIcon(icon_id)
                		.setContentIntent(pi).build();
            } else {
            	n = new Notification(icon_id, title, System.currentTimeMillis());
                n.setLatestEventInfo(context, title, body, pi);
                n.icon = icon_id;
            }

            n.defaults = nmdefaults;
            // Auto-cancel on tap; only the alert_once bit below can be added to it.
            n.flags = Notification.FLAG_AUTO_CANCEL;
            
            if( alert != null && alert.trim().equalsIgnoreCase("true") )
            	n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            
            // The fixed id 1 makes each message replace the previous notification.
            nm.notify(1, n);
            
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

	/**
	 * Hook for internal_link_id; the default null is handed to PendingIntent unchanged.
	 */
	protected Intent getInternalIntent(Context context, String intent_action_name)
	{
		return null;
	}
	
	/**
	 * Hook for internal_link_path; the default null is not replaced by a later branch.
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
	 * Returns the label, via loadLabel, and the class name of the first launcher activity in
	 * packagename, or null if none matches.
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
		    		ret.put("label", i.activityInfo.applicationInfo.loadLabel(pm).toString());
		    		ret.put("name", i.activityInfo.name);
		    		break;
		    	}
		    }
		}
		
		return ret;
	}
	
	
}
