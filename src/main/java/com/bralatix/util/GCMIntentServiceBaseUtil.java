/*
 * Receives GCM callbacks, turns each push message into a status-bar notification, and reports the
 * device's registration id to a server. request asks GCM for an id only when none is stored; when
 * GCM delivers one, onRegistered calls the private registerUserServer, which posts device fields
 * on a new thread and can show the reply as a toast. onMessage hands the intent to handleMessage,
 * which reads the extras, picks the notification flags, and asks the overridable hooks for a tap
 * target. It then posts the notification, after a download started on the main handler when an
 * image URL is given. Static fields (_URL, _toast_result, the main handler) are shared by every
 * instance and every thread.
 */
package com.bralatix.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * GCM 수신 처리
 * 각각 앱별로 상속받아 수신에 대한 처리를 한다.
 */
public class GCMIntentServiceBaseUtil extends GCMBaseIntentService {
	public static final String LOG_TAG = "GCM";
	
	/**
	 * Read by the registration worker thread after its POST; when true, the server reply is shown
	 * as a toast through the main handler.
	 */
	static boolean _toast_result = false;
	
	public static void setToastResult(boolean b) {
		_toast_result = b;
	}
	
	/**
	 * Hook for subclasses: a value of 0 or more replaces the flags that handleMessage computed
	 * from the enable_* extras, so 0 turns all of them off; the base value -1 keeps the computed
	 * flags.
	 */
	protected int getNotificationDefaults(Context context) {
		return -1;
	}
	
	/**
	 * Hooks that return the tap intent. handleMessage tries them in the order lurl, key, json,
	 * then external_link or link, and a null result moves on to the next choice. All of them
	 * return null here, so a subclass decides the target.
	 */
	protected Intent getIntentForLandingURL(Context context, String landingurl) {
		return null;
	}
	
	protected Intent getIntentForKey(Context context, String key, String value) {
		return null;
	}
	
	protected Intent getIntentForJson(Context context, String json) {
		return null;
	}
	
	protected Intent getIntent(Context context, String link) {
		return null;
	}
	
	/**
	 * Called with the new registration id just before that id is posted to the server.
	 */
	protected void onRegistered(String response) {
	}
	
	/**
	 * Static, so a new value from setRegUrl applies to any registration thread that has not yet
	 * posted.
	 */
	public static String _URL 	= "http://push.example/app/common/reg_ex.html";
	public static void setRegUrl(String url) {
		_URL = url;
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
	protected void onRegistered(Context context, String reg) {
		Log.i(LOG_TAG, "onRegistered");
		
		// The subclass hook runs first, so it is called even if the server post that follows
		// fails.
		onRegistered(reg);
		
		// No extras are passed here, so extras given to registerUserServerWithExtra before an id
		// existed are not sent with this post.
		registerUserServer(context, reg, null);
	}

	@Override
	protected void onUnregistered(Context context, String reg) {
		Log.i(LOG_TAG, "onUnregistered");
	}
	
	/**
	 * The check calls throw when the device or manifest can't use GCM; the exception is printed
	 * and nothing is registered. The id itself arrives later through onRegistered(Context,
	 * String).
	 */
	public static void request(Context context, String sender_id) {
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
		
			// Register only when no registration id exists yet
			final String regId = GCMRegistrar.getRegistrationId(context);
			if ( regId == null || regId.length() == 0 ) {
				GCMRegistrar.register(context, sender_id);
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * With a stored id the server is told at once; otherwise registration starts, and the server
	 * post follows from onRegistered.
	 */
	public static void registerUserServer(Context context, String sender_id) {
		final String regId = GCMRegistrar.getRegistrationId(context);
		if ( regId != null && regId.length() != 0 ) {
			registerUserServer(context, regId, null);
		}else{
			request(context, sender_id);
		}
	}
	
	public static void registerUserServerWithExtra(Context context, String sender_id, ArrayList<NameValuePair> posts) {
		final String regId = GCMRegistrar.getRegistrationId(context);
		if ( regId != null && regId.length() != 0 ) {
			registerUserServer(context, regId, posts);
		}else{
			request(context, sender_id);		
		}
	}
	
	private static void registerUserServer(final Context context, final String regId, final ArrayList<NameValuePair> extra_posts) {
		String packageName = context.getPackageName();
		
		String version_name = "";
		try {
			// A failed lookup leaves version_name empty, and the user agent is then just the
			// package name; for example, package a.b at version 2.1 gives a.b/2.1.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			version_name = packageInfo.versionName;
		}catch ( Exception e ) {
		}
				
		final String userAgent = packageName + ( ( version_name.length() > 0 ) ? "/" + version_name : "");
		final String device_id = Util.getDeviceId(context);
		
		// The four fixed fields come first and any extras are appended after them.
		final ArrayList<NameValuePair> posts = new ArrayList<NameValuePair>();
		posts.add(new BasicNameValuePair("q_nm_device", "android"));
		posts.add(new BasicNameValuePair("q_id_connkey", "android." + packageName));
		posts.add(new BasicNameValuePair("q_id_device", device_id));
		posts.add(new BasicNameValuePair("q_id_push", regId));
		if ( extra_posts != null && extra_posts.size() > 0 ) {
			posts.addAll(extra_posts);
		}
		
		// A new thread is needed because SyncHttpClient blocks until the reply arrives and runs
		// the handler callbacks on this same thread before post returns.
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				SyncHttpClient client = new SyncHttpClient();
				client.addHeader("User-Agent", userAgent);
				client.setTimeout(10 * 1000);
				
				RequestParams params = new RequestParams();
				for ( NameValuePair pair : posts ) {
					params.put(pair.getName(), pair.getValue());
				}
				
				// response text of a successful registration
				final String[] ret = new String[1];
				try {
					client.post(context, _URL, params, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							try {
								if ( statusCode < 300 ) {
									ret[0] = new String(responseBody, "UTF-8");
								}
							}catch ( Exception e ) {
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						}
					});
				}catch ( Exception e ) {
				}
				
				if ( _toast_result ) {
					final String retText = ret[0];
					// A toast needs a looper thread, so it is posted to the shared main handler
					// instead of being shown from this worker.
					Handler handler = getMainHandler();
					if ( handler != null ) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, "result : " + retText, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		});
		
		thread.start();
	}

	
	//
	// Push Message 처리
	//
	protected static Handler _handlerMainThread = new Handler();
	/**
	 * The handler is created during class initialization, so it posts to the looper of whichever
	 * thread first loads this class; both image downloads and the result toast go through it.
	 */
	protected static Handler getMainHandler() {
		return _handlerMainThread;
	}
	
	@SuppressLint("NewApi") 
	protected void handleMessage(final Context context, final Intent intent) {
		try {
			final String title 				= intent.getStringExtra("title");
			final String body 				= intent.getStringExtra("body");
			final String large_image_url 	= intent.getStringExtra("large_image_url");
			final String big_image_url 		= intent.getStringExtra("big_image_url");
			String link						= intent.getStringExtra("link");
			String external_link			= intent.getStringExtra("external_link");
			final String alert_once			= intent.getStringExtra("alert_once");
			
			String enable_sound				= intent.getStringExtra("enable_sound");
			String enable_vibrate			= intent.getStringExtra("enable_vibrate");
			String enable_lights			= intent.getStringExtra("enable_lights");
			String enable_icon				= intent.getStringExtra("enable_icon");
			
			String key						= intent.getStringExtra("key");
			String value					= intent.getStringExtra("value");	
			String json						= intent.getStringExtra("json");
			String lurl						= intent.getStringExtra("lurl");
			
			if ( link != null ) {
				// Links arrive URL-encoded and are decoded before use; for example, %3A%2F%2F
				// becomes ://.
				link = URLDecoder.decode(link, "UTF-8");
			}
			
			if ( external_link != null ) {
				external_link = URLDecoder.decode(external_link, "UTF-8");
			}
			
			String strPackage 			= context.getPackageName();
	    	PackageManager manager 		= context.getPackageManager();
	    	ApplicationInfo ai 			= manager.getApplicationInfo(strPackage, 0);
			int icon 		= ai.icon;
			int defaults 	= 0;
			
			// Each flag is set when its extra is "true" (any case, spaces trimmed) or is absent,
			// and left out for any other value. Example: enable_sound "false", enable_vibrate
			// absent and enable_lights " TRUE " give DEFAULT_VIBRATE | DEFAULT_LIGHTS.
			defaults |= (enable_sound != null && enable_sound.trim().equalsIgnoreCase("true")) ? Notification.DEFAULT_SOUND : 0;
			defaults |= (enable_vibrate != null && enable_vibrate.trim().equalsIgnoreCase("true")) ? Notification.DEFAULT_VIBRATE : 0;
			defaults |= (enable_lights != null && enable_lights.trim().equalsIgnoreCase("true")) ? Notification.DEFAULT_LIGHTS : 0;
			
			defaults |= (enable_sound == null) ? Notification.DEFAULT_SOUND : 0;
			defaults |= (enable_vibrate == null) ? Notification.DEFAULT_VIBRATE : 0;
			defaults |= (enable_lights == null) ? Notification.DEFAULT_LIGHTS : 0;
	
			int ret = getNotificationDefaults(context);
			if ( ret >= 0 ) {
				defaults = ret;
			}
			
			// A non-empty lurl decides alone. Otherwise key is tried and then json, so a json
			// intent replaces the key intent when both extras are present.
			Intent i = null;
			if ( lurl != null && lurl.length() > 0 ) {
				i = getIntentForLandingURL(context, lurl);				
			}else{
				if ( key != null && key.length() > 0 ) {
					i = getIntentForKey(context, key, value);
				}
				
				if ( json != null && json.length() > 0 ) {
					i = getIntentForJson(context, json);
				}
			}
			
			// An external link opens through ACTION_VIEW, and the small icon changes to the system
			// download icon unless enable_icon is "true".
			if ( i == null ) {
				if ( external_link != null && external_link.length() > 0 ) {
					i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(external_link));
										
					if ( enable_icon == null || !enable_icon.trim().equalsIgnoreCase("true")) {
						icon = android.R.drawable.stat_sys_download;
					}
				}else{
					i = getIntent(context, link);
				}
			}		
			// With request code 0 and FLAG_UPDATE_CURRENT, an equal intent's existing
			// PendingIntent is reused and its extras are replaced by this one's.
			final PendingIntent pi 		= PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			final int icon_ 			= icon;
			final int defaults_ 		= defaults;

			if ( large_image_url != null && !large_image_url.isEmpty() ) {
				// Started on the main thread: this worker's looper quits before the download ends.
				getMainHandler().post(new Runnable() { @Override public void run() {
				new AsyncDownloader("large_image", context, large_image_url, new AsyncDownloader.AsyncDownloaderDelegate() {
					@Override public void onResult(AsyncDownloader downloader, boolean result) {
						try {
							// getBitmap can be null after a failed download; the notification is
							// still posted, only without a large icon.
							Bitmap bm = downloader.getBitmap();
							
							NotificationCompat.Builder b = new NotificationCompat.Builder(context)
							.setContentTitle(title)
							.setContentText(body)
							.setSmallIcon(icon_)
							.setDefaults(defaults_)
							.setAutoCancel(true)
							.setOnlyAlertOnce(alert_once != null && alert_once.trim().equalsIgnoreCase("true"))
							.setContentIntent(pi);
							if ( bm != null ) {
								b.setLargeIcon(bm); 
							}
								
							NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
							// Every notification here uses id 1, so each message replaces the one
							// shown before it, and within one message the last notify call wins.
							nm.notify(1, b.build());
						}catch ( Exception e ){
						}
					}
				}, null).start();
				}});
			}
			
			if ( big_image_url != null && !big_image_url.isEmpty() ) {
				getMainHandler().post(new Runnable() { @Override public void run() {
				new AsyncDownloader("big_image_url", context, big_image_url, new AsyncDownloader.AsyncDownloaderDelegate() {
					@Override public void onResult(AsyncDownloader downloader, boolean result) {
						try {
							Bitmap bm = downloader.getBitmap();
							
							NotificationCompat.Builder b = new NotificationCompat.Builder(context)
							.setContentTitle(title)
							.setContentText(body)
							.setSmallIcon(icon_)
							.setDefaults(defaults_)
							.setAutoCancel(true)
							.setOnlyAlertOnce(alert_once != null && alert_once.trim().equalsIgnoreCase("true"))
							.setContentIntent(pi);
							
							// The style attaches itself to b in its constructor, so building b
							// afterwards includes the expanded picture, title and summary.
							android.support.v4.app.NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle(b);
							bigStyle.setBigContentTitle(title);
							bigStyle.setSummaryText(body);
							bigStyle.bigPicture(bm);
							
							NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
							nm.notify(1, b.build());
						}catch ( Exception e ){
						}
					}
				}, null).start();
				}});
			}else{
				// Without a big image URL, this plain notification is posted at once. When there
				// is only a large image URL, this one appears first, and the icon version replaces
				// it when the download finishes.
				NotificationCompat.Builder b = new NotificationCompat.Builder(context)
				.setContentTitle(title)
				.setContentText(body)
				.setSmallIcon(icon_)
				.setDefaults(defaults_)
				.setAutoCancel(true)
				.setOnlyAlertOnce(alert_once != null && alert_once.trim().equalsIgnoreCase("true"))
				.setContentIntent(pi);
					
				NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify(1, b.build());
			}
		}catch ( Exception e ) {
			// Any failure, such as a bad URL encoding or missing package info, drops the message
			// after the stack trace is printed.
			e.printStackTrace();
		}
	}
}
