/*
 * Static helpers for an Android app. They cover HTTP GET and form POST requests that copy the
 * WebView cookies for the target host into a Cookie header, hashing and symmetric string
 * encryption, JSON field readers that turn failures into default values, file, asset and
 * object-stream storage, intent and browser launching, and view, keyboard and layout utilities.
 * Most methods catch their own exceptions and return a fallback such as an empty string, null,
 * false, 0 or -1, so callers must check results rather than catch errors. The only shared mutable
 * state is the atomic counter behind generateViewId. callAsync and setKeyboardFocus create a
 * Handler on the calling thread, so that thread needs a Looper.
 */
package com.bralatix.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.evvevia.util.Encrypt;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class Util {
	
	/**
	 * URI prefix that getRealPathFromUri strips when the media query gives no path; the remainder
	 * is URL-decoded and returned as the path.
	 */
	final static String _CONTENT = "content://com.google.android.apps.photos.content/0/";

	/**
	 * Performs a GET with a fresh client and cookie store on each call, and returns the raw
	 * response body stream, or null on any failure. The caller owns the stream and must close it.
	 * A negative timeout keeps the client's default timeouts; zero or more sets both the connect
	 * and socket timeouts to that many milliseconds.
	 */
	public static InputStream getInputStreamFromUrl(String url, int timeout) 
	{
		InputStream content = null;
		try{
			HttpClient httpClient = new DefaultHttpClient();   
			HttpGet httpGet = new HttpGet(url);
			if( timeout >= 0 ) {
				HttpParams params = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(params, timeout);
				HttpConnectionParams.setSoTimeout(params, timeout);
			}

			// Per-request cookie store, so cookies set by this response land here and not in a
			// store shared with other calls.
			CookieStore cookieStore = new BasicCookieStore();  
			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

			// Asks intermediaries not to answer with a cached copy.
			httpGet.addHeader("Cache-Control", "no-cache");
			
			// The cookie lookup has its own try, so a bad URL or a CookieManager failure only
			// drops the header and the request still goes out.
			try {
				URL u = new URL(url);
			    String domain = u.getHost();
			    
			    CookieManager cm  = CookieManager.getInstance();
			    // Copies the WebView cookies for this host into the request, so it carries the
			    // same session as pages loaded in the app's WebViews.
			    String cookie = cm.getCookie(domain);
			    
			    httpGet.addHeader("Cookie", cookie);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
			HttpResponse response = httpClient.execute(httpGet,localContext);  
			content = response.getEntity().getContent();
			// Flushes the WebView cookie state to persistent storage after the request.
			CookieSyncManager.getInstance().sync();
		} catch (Exception e) { 
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Reads the whole GET body as text in the platform default charset, appending a newline to
	 * every line including the last, so a body "a\r\nb" returns "a\nb\n". Any failure, including a
	 * null stream from getInputStreamFromUrl, yields an empty string, which callers cannot tell
	 * apart from an empty body.
	 */
	public static String queryHttp(String url, int timeout)
	{
		try{
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(getInputStreamFromUrl(url, timeout)));
			while (true)
			{
				String s = reader.readLine();
				if( s == null ) break;
				sb.append(s + '\n');
			}
			reader.close();
			return sb.toString();
		} catch(Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}    

	/**
	 * Passes -1, which keeps the HTTP client's default timeouts.
	 */
	public static String queryHttp(String url)
	{
		return queryHttp(url, -1);
	}

	/**
	 * Sends data as a UTF-8 form-encoded body, adds the WebView cookies for the URL's host and,
	 * when non-empty, a User-Agent header. Returns the response as newline-terminated lines, or an
	 * empty string on any failure. Timeouts follow the same rule as getInputStreamFromUrl: a
	 * negative value keeps the defaults.
	 */
	public static String postHttp(String url, ArrayList<NameValuePair> data, int timeout, String userAgent)
	{
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();


			CookieStore cookieStore = new BasicCookieStore();  
			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

			HttpPost post = new HttpPost(url);

			// Timeout setup and cookie lookup share one try, so a failure there skips whatever
			// follows inside it while the POST itself still proceeds.
			try {
				if( timeout >= 0 ) {
					HttpParams params = httpClient.getParams();
					HttpConnectionParams.setConnectionTimeout(params, timeout);
					HttpConnectionParams.setSoTimeout(params, timeout);
				}

				URL u = new URL(url);
				String domain = u.getHost();

				CookieManager cm  = CookieManager.getInstance();
				String cookie = cm.getCookie(domain);

				post.addHeader("Cookie", cookie);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
			if( userAgent != null && userAgent.length() > 0 )
				post.addHeader("User-Agent", userAgent);

			post.setEntity(new UrlEncodedFormEntity(data,HTTP.UTF_8)); 

			HttpResponse response = httpClient.execute(post, localContext);  
			InputStream instream = response.getEntity().getContent();  

			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
			while (true)
			{
				String s = reader.readLine();
				if( s == null ) break;
				sb.append(s + '\n');
			}
			reader.close();
			return sb.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * These overloads forward to the four-argument postHttp, passing -1 for default timeouts and
	 * null to omit the User-Agent header.
	 */
	public static String postHttp(String url, ArrayList<NameValuePair> data)
	{
		return postHttp(url, data, -1, null);
	}

	public static String postHttp(String url, ArrayList<NameValuePair> data, String userAgent)
	{
		return postHttp(url, data, -1, userAgent);
	}

	public static String postHttp(String url, ArrayList<NameValuePair> data, int timeout)
	{
		return postHttp(url, data, timeout, null);
	}

	/**
	 * Next candidate id for generateViewId below API 17. It starts at 0x1000 and is advanced with
	 * compare-and-set, so concurrent callers never receive the same value.
	 */
	private static final AtomicInteger _nextGeneratedId = new AtomicInteger(0x1000);

	/**
	 * Hashes the UTF-16LE bytes of text, two bytes per char (for example "A" becomes 41 00), so
	 * the digest differs from MD5 of the same text in UTF-8. Returns 32 lowercase hex digits, or
	 * an empty string on failure; null text ends in the outer catch.
	 */
	public static String MD5(String text)
	{
		try {
			byte[] b = null;
			try {
				b = text.getBytes("UTF-16LE");
			} catch(Exception exx) {
				b = text.getBytes();
			}
			if( b != null ) {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] msg = md.digest(b);
				StringBuffer sb = new StringBuffer(32);
				for(int i = 0; i < msg.length; i++){
					// Each byte becomes exactly two hex digits, e.g. 10 gives "0a" and 0xff gives
					// "ff".
					sb.append(String.format("%02x", msg[i] & 0xff));
				}
				return sb.toString().toLowerCase(Locale.ENGLISH);
			}
			else
				return "";
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Same digest as MD5, in uppercase hex; an empty result stays empty.
	 */
	public static String MD5_Upper(String text) {
		return MD5(text).toUpperCase(Locale.ENGLISH);
	}
	
	/**
	 * Copies src to dst in 4 KB chunks, creating or truncating dst, and syncs dst to the storage
	 * device before closing. Errors are only printed, and the caller gets no result to check.
	 */
	public static void copyFile(Context ctx, String src, String dst)
	{
		FileInputStream fileIn = null;
		FileOutputStream fileOut = null;
		try
		{
			fileIn = new FileInputStream(src);
			fileOut = new FileOutputStream(dst);
			byte[] buf = new byte[4096];
			while( true )
			{
				int cnt = fileIn.read(buf);
				// read returns -1 at end of file, and the data is then forced to disk before the
				// loop exits.
				if( cnt > 0 ) {
					fileOut.write(buf, 0, cnt);
				}
				else
				{
					fileOut.getFD().sync();
					break;
				}
			}
			fileIn.close();
			fileOut.close();
		}
		catch( Exception ex ) {
			ex.printStackTrace();
			// Either stream may still be null if its open failed; the inner catches absorb that.
			try { fileIn.close(); } catch(Exception ex2) { }
			try { fileOut.close(); } catch(Exception ex2) { }
		}
	}

	/**
	 * Opens an asset through the application context and returns null if it is missing; the caller
	 * must close the stream.
	 */
	public static InputStream getAssetFileStream(Context context, String fileName)  
	{  
		InputStream myInput = null;  

		try {  

			android.content.Context otherContext = context.getApplicationContext();  
			myInput = otherContext.getAssets().open(fileName);  
		}  
		catch (IOException e) {  
			e.printStackTrace();
		}   

		return myInput;  
	}

	/**
	 * Splits the WebView cookie string for host on ';' plus spaces, and each field on its first
	 * '=' only, so values may contain '='. Names match case-insensitively and the first match
	 * wins: "a=1; SID=x=y" with name "sid" returns "x=y". No cookie, no match or any error returns
	 * an empty string.
	 */
	public static String getCookieValue(String host, String name)
	{
		try {
			CookieManager cm  = CookieManager.getInstance();
			String cookie = cm.getCookie(host);

			String[] fields = cookie.split(";\\s*");
			for(int i = 0; i < fields.length; i++) {
				String[] values = fields[i].split("=\\s*", 2);
				if( values.length >= 2 ) {
					if( values[0].equalsIgnoreCase(name) ) {
						return values[1];
					}
				}
			}
		} catch(Exception ex) {
		}
		return "";
	}


	/**
	 * Uses JSONObject.getString, which coerces numbers and booleans to text; a missing key or a
	 * null object gives null.
	 */
	public static String getJson(JSONObject o, String key)
	{
		String ret = null;

		try
		{
			ret = o.getString(key);
		} catch (Exception e)
		{
		}
		return ret;
	}

	/**
	 * Normalizes getJson's result. A missing key (whose null fails on trim and lands in the catch)
	 * and a value whose trimmed text is "null" in any case both become an empty string.
	 */
	public static String getJsonString(JSONObject o,String key)
	{
		String ret = "";
		try{
			String r = getJson(o,key);
			if( r.trim().equalsIgnoreCase("null") )
				r = "";
			ret = r;
		} catch(Exception ex) {
			ret = "";
		}
		return ret;
	}

	/**
	 * Reads the field with getJsonString, then decodes HTML character references with
	 * unescapeHTML.
	 */
	public static String getJsonUnescapeHTML(JSONObject o,String key)
	{
		String r = getJsonString(o, key);
		return unescapeHTML(r);
	}

	/**
	 * Reads the value as text and parses it as a decimal int, so "42" and 42 both give 42. "4.2",
	 * "true", an overflowing value or a missing key all give 0, the same as a real zero.
	 */
	public static int getJsonInt(JSONObject o, String key)
	{
		int ret = 0;
		String r;

		try
		{
			r = o.getString(key);
			ret = Integer.parseInt(r);
		} catch (Exception e)
		{
		}
		return ret;
	}

	/**
	 * True only when the value's text is exactly "1", so the number 1 and the string "1" count,
	 * while true, "true" and "01" give false.
	 */
	public static boolean getJsonBoolean(JSONObject o, String key)
	{
		boolean ret = false;
		String r;

		try
		{
			r = o.getString(key);
			if( r.equals("1") == true ) ret = true;
		} catch (Exception e)
		{
		}
		return ret;
	}

	/**
	 * Work item for callAsync; the value returned by run, or null if run throws, is the one passed
	 * to result.
	 */
	public interface AsyncDelegate {
		void result(Object retVal); //will be called on the thread that called callAsync
		Object run(); //will be called in another thread
	}

	/**
	 * Runs delegate.run on a new thread and delivers its return value through a Handler bound to
	 * the calling thread's Looper, so the caller must be on a Looper thread such as the main
	 * thread. Exceptions from run are swallowed and result receives null, so it cannot tell a
	 * failure from a null return. A null delegate does nothing.
	 */
	public static void callAsync(final AsyncDelegate delegate) 
	{
		if( delegate != null ) {
			// Created before the worker starts, so it binds to the caller's Looper and not the
			// worker's.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					delegate.result(msg.obj);
				}
			};

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Object retVal = null;
					try{
						retVal = delegate.run();
					}
					catch(Exception ex) {
					}
					Message msg = new Message();
					msg.obj = retVal;
					handler.sendMessage(msg);
				}                
			});
			thread.start();            
		}
	}

	/**
	 * Returns the first identifier it can get: the telephony device id as is, then the MD5 of the
	 * hardware serial on API 9 and up, then the MD5 of the secure Android ID. The format therefore
	 * depends on the source, since only the last two are 32 hex digits. Returns an empty string if
	 * every source fails.
	 */
	@SuppressLint("NewApi")
	public static String getDeviceId(Context context) 
	{
		String deviceId = "";

		try {
			deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch(Exception ex) {
		}

		if( deviceId != null && deviceId.length() > 0 )
			return deviceId;
		else {
			// SERIAL check and MD5.
			try {
				// Build.SERIAL exists only from API 9, so older devices go straight to the Android
				// ID.
				if (Build.VERSION.SDK_INT >= 9) {
					String serial = Build.SERIAL;
					if( serial != null && serial.length() > 0 ) {
						return MD5(serial);
					}
				}
			} catch( Exception ex ) {
			}

			deviceId = "";
			try {
				// A null Android ID makes MD5 return an empty string through its own catch.
				deviceId = MD5(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)); 
			} catch(Exception ex) {
			}
			return deviceId;

		}
	}

	/**
	 * True when the package manager knows the package; a not-found exception or any other lookup
	 * failure gives false.
	 */
	public static boolean isInstalled(Context context, String packageName)
	{
		boolean ret;
		ret = false;

		try
		{
			context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			ret = true;
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	/**
	 * Reads the whole asset into memory and decodes it with the platform default charset. A
	 * missing asset or a read error returns an empty string, the same as an empty file.
	 */
	public static String getStringFromAsset(Context ctx, String filename) 
	{
		AssetManager am = ctx.getAssets();  
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		String ret;
		ret = "";
		try
		{
			InputStream istr = am.open(filename);
			byte[] buf = new byte[4096];

			while( true )
			{
				int len = istr.read(buf);
				if( len < 0 ) break;
				sb.write(buf, 0, len);
			}
			istr.close();
			ret = sb.toString();
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	/**
	 * Serializes obj into the app's private files directory, replacing any existing file. obj and
	 * everything it references must be Serializable, or false is returned. If opening failed, a
	 * stream is still null and its close in finally is absorbed by the inner catch.
	 */
	public static boolean writeObjectToFile(Context context, Object obj, String fileName) 
	{
		boolean ret = false;

		FileOutputStream fileOut = null;
		ObjectOutputStream objectOut = null;
		try {
			fileOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			objectOut = new ObjectOutputStream(fileOut);
			objectOut.writeObject(obj);
			ret = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				objectOut.close();
			} catch (Exception ex) {
			}
			try {
				fileOut.close();
			} catch (Exception ex) {
			}
		}
		return ret;
	}

	/**
	 * Reads back one object written by writeObjectToFile. A missing file, a class mismatch or
	 * corrupt data returns null, so callers must null-check before casting.
	 */
	public static Object readObjectFromFile(Context context, String fileName) 
	{
		Object ret = null;
		FileInputStream fileIn = null;
		ObjectInputStream objectIn = null;

		try {
			fileIn = context.openFileInput(fileName);
			objectIn = new ObjectInputStream(fileIn);
			ret = objectIn.readObject();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				objectIn.close();
			} catch (Exception ex) {
			}
			try {
				fileIn.close();
			} catch (Exception ex) {
			}
		}
		return ret;
	}
	
	/**
	 * Looks up a resource id by name and type (tag, e.g. "drawable") in this app's package.
	 * getIdentifier returns 0 when nothing is found; -1 comes back only if the lookup throws.
	 */
	public static int getResourceID(Context ctx, String tag, String name) {
		int ret = -1;
		
		try {
		    ret = ctx.getResources().getIdentifier(
		    		name, tag, ctx.getPackageName());
		} catch(Exception ex) {
		}
		
		return ret;
	}
	
	/**
	 * Primary locale of the current configuration, or null if it cannot be read.
	 */
	public static Locale getSystemLocale (Context ctx) {
		Locale locale = null;
		try {
			locale = ctx.getResources().getConfiguration().locale;
		} catch(Exception ex) {
		}
		
		return locale;
	}
	
	/**
	 * Key text shared by encodeString and decodeString; both must use the same value for a round
	 * trip to work.
	 */
	private static final String DEFAULT_KEY = "YOUR_KEY";
	
	/**
	 * Encrypts with encryptDes under DEFAULT_KEY; decodeString reverses it.
	 */
	public static String encodeString(String str) {
		return encryptDes(str, DEFAULT_KEY);
	}
	
	public static String decodeString(String str) {
		return decryptDes(str, DEFAULT_KEY);
	}
	
	/**
	 * Decrypts with Encrypt.decrypt under key. An empty key, a null or empty result, or any
	 * exception all return null, so callers test a single null for every failure.
	 */
	public static String decodeString2(String str, String key) {
		String ret = null;
		try {
			if( key.length() == 0 ) {
				ret = null;
			} else {
				ret = Encrypt.decrypt(key, str);
				if( ret == null || ret.length() == 0 ) {
					ret = null;
				}
			}
		} catch(Exception ex) {
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Like decodeString2, but any failure returns the input unchanged, so text that is already
	 * plain passes through; callers cannot tell whether decryption happened.
	 */
	public static String decodeStringNoNull(String str, String key) {
		try {
			if( key.length() == 0 ) {
			} else {
				String tmp = Encrypt.decrypt(key, str);
				if( tmp == null || tmp.length() == 0 ) {
				} else
				str = tmp;
			}
		} catch(Exception ex) {
		}
		return str;
	}

	/**
	 * Encrypts the UTF-8 bytes of str with DES/ECB/PKCS7Padding from the BC provider and returns
	 * the result as Base64. Below API 8, or on any error, it returns an empty string. Padding
	 * always adds at least one byte up to a multiple of 8, so 5 input bytes become 8 and 8 become
	 * 16 before encoding.
	 */
	@SuppressLint("TrulyRandom")
	public static String encryptDes(String str, String key) {
		try {  
			if( Build.VERSION.SDK_INT < 8 ) {
				return "";
			} else {
				byte[] data = str.getBytes("UTF-8");
				SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "DES");
				Cipher cipher = Cipher.getInstance("DES/ECB/PKCS7Padding", "BC");

				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				byte[] encrypted = new byte[cipher.getOutputSize(data.length)];
				int ctLength = cipher.update(data, 0, data.length, encrypted, 0);
				// doFinal writes the padded last block after the bytes that update already placed;
				// the whole buffer sized by getOutputSize is what gets encoded.
				ctLength += cipher.doFinal(encrypted, ctLength);
				String updatedValue = UtilBase64.encodeToString(encrypted, Base64.DEFAULT);
				return updatedValue;
			}
		} catch(Exception ex) {
		}
		return "";
	}

	/**
	 * Reverses encryptDes: Base64-decodes the input, decrypts it with the same key and mode, and
	 * builds a string from the full output buffer in the platform default charset. That buffer can
	 * be longer than the plaintext, and trim strips the trailing zero bytes together with any real
	 * leading or trailing whitespace. Any failure, such as bad padding, returns an empty string.
	 */
	public static String decryptDes(String str, String key) {
		String ret = "";
		try {  
			byte[] data = UtilBase64.decode(str, Base64.DEFAULT);

			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "DES");
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS7Padding", "BC");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] decrypted = new byte[cipher.getOutputSize(data.length)];
			int ptLength = cipher.update(data, 0, data.length, decrypted, 0);
			ptLength += cipher.doFinal(decrypted, ptLength);
			String unencryptedString = new String(decrypted);
			return unencryptedString.trim();
		} catch(Exception ex) {
		}
		return ret;
	}
	
	/**
	 * Multiplies by display density and truncates: 10 dp at density 1.5 gives 15 px, and 3 dp
	 * gives 4 (from 4.5).
	 */
	public static int DP2PX(Context ctx, int dp) 
	{
		float scale = ctx.getResources().getDisplayMetrics().density;
		return (int)(dp * scale);
	}
	
	/**
	 * Inverse of DP2PX, also truncating: 5 px at density 2.0 gives 2 dp.
	 */
	public static int PX2DP(Context ctx, int px) 
	{
		float scale = ctx.getResources().getDisplayMetrics().density;
		return (int)(px / scale);
	}
	
	/**
	 * Returns the application label; otherwise the first non-empty label reached through the
	 * package's activities; otherwise defaultName, which is also used when any step throws.
	 */
	public static String getAppName(Context ctx, String defaultName) 
	{
		String ret;
		
		try {
			PackageManager packageManager = ctx.getApplicationContext().getPackageManager();
			String packageName = ctx.getApplicationContext().getPackageName();
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			ret = packageInfo.applicationInfo.loadLabel(packageManager).toString();
			if( ret != null && ret.length() > 0 ) {
				return ret;
			}
			for(ActivityInfo ai : packageInfo.activities ) {
				ret = ai.applicationInfo.loadLabel(packageManager).toString();
				if( ret != null && ret.length() > 0 ) {
					return ret;
				}
			}
		} catch(Exception ex) {
		}
		
		ret = defaultName;
		
		return ret;
	}
	
	/**
	 * First replaces numeric character references from left to right, decimal (&#65;) or hex
	 * (&#x41;), then passes the result to StringUtil.unescapeHTML, so "A&#66;&#x43;" is "ABC"
	 * before the second pass. A reference that does not parse stops the numeric pass there,
	 * leaving it and any later ones to the second pass. Null input comes back as null.
	 */
	public static String unescapeHTML(String title) {
		String ret = title;
		
		try {
			while( true ) {
				int n = ret.indexOf("&#");
				if( n < 0 ) break;
				// The search for ';' starts after "&#", so "&#;" gives empty digits, which fail to
				// parse and end the loop.
				int m = ret.indexOf(";", n+2);
				if( m < 0 ) break;
	
				try {
					String t = ret.substring(n+2, m);
					int ch = t.startsWith("x") || t.startsWith("X") ? Integer.parseInt(t.substring(1), 16) : Integer.parseInt(t);
					// Values up to 0x7fff are cast straight to one char; larger ones go through
					// %c, which gives a surrogate pair above 0xFFFF, so &#128512; becomes two
					// chars.
					if( ch <= 0x7fff ) 
						ret = ret.substring(0, n) + (char)ch + ret.substring(m+1);
					else {
						String cc = String.format(Locale.ENGLISH, "%c", ch);
						ret = ret.substring(0, n) + cc + ret.substring(m+1);
					}
				} catch(Exception ex) {
					break;
				}
			}
			
			ret = StringUtil.unescapeHTML(ret);
		} catch(Exception ex) {
		}
		
		return ret;
	}
	
	
	/**
	 * Handles only URLs of the form intent:HOST#Intent;key=val;...;end; and returns false for
	 * anything else, which lets openNativeBrowser fall back. It reads only package, action,
	 * category and scheme, and launches only when package is present. An installed package gets
	 * its launch intent with the given or default action and category and a data URI; a missing
	 * one gets its market page. Returns true once an activity is started.
	 */
	public static boolean openIntentURL(Context ctx, String intent) 
	{
		boolean ret = false;
		
		try {
			if( intent != null && intent.startsWith("intent:") ) {
				String pp = intent.substring("intent:".length());
				
				int pos_intent = pp.indexOf("#Intent;");
				// lastIndexOf lets the parameters contain "end;" before the final terminator.
				int pos_end = pp.lastIndexOf("end;");
				if( pos_intent >= 0 && pos_end > pos_intent ) {
					String host = pp.substring(0, pos_intent);
					String intentparams = pp.substring(pos_intent+"#Intent;".length(), pos_end);
					
					String package_name = null;
					String action = null;
					String category = null;
					String scheme = null;
					
					StringTokenizer st = new StringTokenizer(intentparams, ";");
					while ( st.hasMoreTokens() ) {
						String item = st.nextToken();
						// StringTokenizer drops empty pieces, so an item must split into exactly
						// two tokens; "x=a=b" gives three and "package=" gives one, and both are
						// ignored.
						StringTokenizer st2 = new StringTokenizer(item, "=");
						if( st2.countTokens() == 2 ) {
							String key = st2.nextToken();
							String val = st2.nextToken();
							
							if( key.equalsIgnoreCase("package") ) {
								package_name = val;
							} else 
							if( key.equalsIgnoreCase("action") ) {
								action = val;
							}
							else 
							if( key.equalsIgnoreCase("category") ) {
								category = val;
							}
							else 
							if( key.equalsIgnoreCase("scheme") ) {
								scheme = val;
							}
						}
					}
					
					if( package_name != null && package_name.length() > 0 ) {
						if( isInstalled(ctx, package_name) == true ) {
							Intent i = ctx.getPackageManager().getLaunchIntentForPackage(package_name);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							// With no explicit action or category, ACTION_SEND and
							// CATEGORY_BROWSABLE are applied, replacing the launch intent's own
							// action.
							if( action != null )
								i.setAction(action);
							else 
								i.setAction(Intent.ACTION_SEND);
							
							if( category != null )
								i.addCategory(category);
							else
								i.addCategory(Intent.CATEGORY_BROWSABLE);
							
							if( scheme != null ) {
								if( host != null && host.length() > 0 )
									i.setData(Uri.parse(scheme + (host.startsWith("//") ? ":" : "://") + host));
								else
									i.setData(Uri.parse(scheme + "://"));
							} else 
							if( host != null && host.length() > 0 ) {
								i.setData(Uri.parse(host));
							}
							
							ctx.startActivity(i);
							ret = true;
						} else {
							// Not installed: opens the market details page for the package and
							// still reports success.
							Intent i = new Intent(Intent.ACTION_VIEW,
									    Uri.parse("market://details?id=" + package_name));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							ctx.startActivity(i);
							ret = true;
						}
					}
				}
			}
		} catch(Exception ex) {
		}
		
		return ret;
	}
	
	/**
	 * Tries openIntentURL first. Otherwise it searches the activities that can view url for one
	 * whose class name contains .BrowserActivity or .SBrowserMainActivity and targets it
	 * explicitly, or uses the plain ACTION_VIEW intent if none matches. If starting fails, a fresh
	 * plain ACTION_VIEW intent is tried; later failures are ignored.
	 */
	public static void openNativeBrowser(Context ctx, String url) 
	{
		boolean done = openIntentURL(ctx, url);
		if( !done ) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				PackageManager pm = ctx.getPackageManager();
				
				Uri uri = Uri.parse(url);
				i.setData(uri);
				
				// Loop through all URL handlers
				List<ResolveInfo> list = pm.queryIntentActivities(i, 0);
				for (ResolveInfo rInfo : list) {
					String fName = rInfo.activityInfo.name;
					
					// See if the URL handler is the natively installed application
					if ( fName.contains(".BrowserActivity")
							|| fName.contains(".SBrowserMainActivity")
							) {
						// The package's launch intent is retargeted: action, category, explicit
						// component and data replace its defaults, so that browser opens url.
						i = pm.getLaunchIntentForPackage(rInfo.activityInfo.packageName);
						ComponentName comp = new ComponentName(rInfo.activityInfo.packageName, fName);	
						i.setAction(Intent.ACTION_VIEW);
						i.addCategory(Intent.CATEGORY_BROWSABLE);
						i.setComponent(comp);
						i.setData(uri);
						break;
					}
				}
				ctx.startActivity(i);
			} catch(Exception ex) {
					try {
						Uri uri = Uri.parse(url);
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(uri);
						ctx.startActivity(i);
					} catch( Exception ex2 ) {
				}
			}
		}
	}
	
	/**
	 * True only if the named activity exists and its enabled flag is set; a missing package or
	 * activity gives false.
	 */
	public static boolean isValidActivity(Context ctx, String package_name, String activity_name)
	{
		boolean ret = false;
		try {
			ActivityInfo ai;
			
			ComponentName componentName = new ComponentName(package_name, activity_name);
			ai = ctx.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
			ret = ai.enabled;
		} catch(Exception ex) {
		}
		return ret;
	}
	
	/**
	 * Deflates the platform-default-charset bytes of src at best compression in zlib format, 1 KB
	 * per step; decompressZip reverses it. Unlike most methods here, it declares its exceptions
	 * instead of swallowing them.
	 */
	public static byte[] compressZip(String src) throws IOException {
		byte[] dataByte = src.getBytes();

		Deflater deflater = new Deflater();
		deflater.setLevel(Deflater.BEST_COMPRESSION);
		deflater.setInput(dataByte);
		deflater.finish();

		// The input size is only the starting capacity; the stream grows if the output is larger,
		// as it can be for short or random input.
		ByteArrayOutputStream bao = new ByteArrayOutputStream(dataByte.length);

		byte[] buf = new byte[1024];

		while (!deflater.finished()) {
			int compByte = deflater.deflate(buf);
			bao.write(buf, 0, compByte);
		}

		bao.close();
		deflater.end();

		return bao.toByteArray();
	}
	
	/**
	 * Same as the String overload, for raw bytes.
	 */
	public static byte[] compressZip(byte[] dataByte) throws IOException {
		Deflater deflater = new Deflater();
		deflater.setLevel(Deflater.BEST_COMPRESSION);
		deflater.setInput(dataByte);
		deflater.finish();

		ByteArrayOutputStream bao = new ByteArrayOutputStream(dataByte.length);

		byte[] buf = new byte[1024];

		while (!deflater.finished()) {
			int compByte = deflater.deflate(buf);
			bao.write(buf, 0, compByte);
		}

		bao.close();
		deflater.end();

		return bao.toByteArray();
	}
	
	
	/**
	 * Inflates zlib data until the end marker. The check inside the loop throws instead of looping
	 * forever when the input runs out early or a preset dictionary is needed, so data cut off
	 * halfway throws "incomplete compressed data".
	 */
	public static byte[] decompressZip(byte[] data) throws IOException, DataFormatException
	{
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		
		byte[] buf = new byte[1024];
		
		while( !inflater.finished()) {
			int compByte = inflater.inflate(buf);
			if( compByte == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary()) )
				throw new DataFormatException("incomplete compressed data");
			bao.write(buf, 0, compByte);
		}
		
		bao.close();
		inflater.end();
		
		return bao.toByteArray();
	}
	
	/**
	 * Creates an empty temp file in the default temp directory and returns its file URI; the
	 * suffix is used as given, so pass ".jpg" and not "jpg". If that throws (for example with a
	 * prefix under three characters), it returns a URI for prefix.extension on external storage,
	 * inserting its own dot, without creating the file.
	 */
	public static Uri getTempFilePath(String prefix,String extension) {
		Uri ret = null;
		try {
			File f = File.createTempFile(prefix, extension);
			ret = Uri.fromFile(f);
		} catch(Exception ex) {
			try {
				File f = new File(
						Environment.getExternalStorageDirectory(),prefix + "." + extension);
				ret = Uri.fromFile(f);
			} catch(Exception ex2) {
				ret = null;
			}
		}
		return ret;
	}
	
	/**
	 * Assigns a fresh id only to views without one. From API 17 the framework generator is used.
	 * Earlier, ids come from _nextGeneratedId, running from 0x1000 up to 0x00FFFFFF and then
	 * restarting at 1.
	 */
	@SuppressLint("NewApi")
	public static void generateViewId(View v) {
		if( v.getId() == View.NO_ID ) {
			if (Build.VERSION.SDK_INT >= 17) {
				v.setId(View.generateViewId());
			} else {
				for (;;) {
			        final int result = _nextGeneratedId.get();
			        // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			        int newValue = result + 1;
			        if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			        // compareAndSet retries if another thread advanced the counter in between, so
			        // each caller claims a distinct old value as its id.
			        if (_nextGeneratedId.compareAndSet(result, newValue)) {
			            v.setId(result);
			            break;
			        }
			    }
			}
		}
	}
	
	/**
	 * Detaches v from its parent; a view with no parent, or with a parent that is not a ViewGroup,
	 * is left as it is.
	 */
	public static void removeView(View v) {
		try {
			ViewGroup g = (ViewGroup)v.getParent();
			g.removeView(v);
		}
		catch(Exception ex) {
		}
	}
	
	public static String urlByAppendingParams(String url, Object... params) {
		String ret = null;
		try {
			ret = url;
			Uri uri = Uri.parse(url);
			if (uri.getQuery() == null) {
				ret += "?";
			}
			for(int i = 0; i < params.length; i++) {
				if( params[i] instanceof String ) {
					ret += '&' + (String)params[i];
				} else if( params[i] instanceof BasicNameValuePair ) {
					BasicNameValuePair p = (BasicNameValuePair)params[i];
					
					ret += '&' + p.getName() + '=' + urlEncodeUTF8(p.getValue());
				}
			}
		} catch(Exception ex) {
			ret = null;
		}
		
		return ret;
	}
	
	
	/**
	 * Base64 of the SHA-1 digest of the app's first signing certificate, or null if there is none
	 * or the lookup fails. Base64.DEFAULT ends the text with a newline.
	 */
	public static String getAppKeyHash(Context context) {
		  try {
			  
			 PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES);
			  
			 Signature[] signatures = info.signatures;
			 if( signatures.length == 0 ) return null;
		     Signature signature = signatures[0];
		     MessageDigest md = MessageDigest.getInstance("SHA");
		     md.update(signature.toByteArray());
		     return new String(Base64.encode(md.digest(), Base64.DEFAULT));
		  } catch (Exception e) {
		  }
		  return null;
	}

	/**
	 * After 100 ms on the calling thread's Looper, sends a synthetic touch down and then up at
	 * (0,0) to the field, so it takes focus as a real tap would. Must be called on a Looper
	 * thread, normally the main thread.
	 */
	@SuppressLint("Recycle")
	public static void setKeyboardFocus(final EditText primaryTextField) {
	    (new Handler()).postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            primaryTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
	                    MotionEvent.ACTION_DOWN, 0, 0, 0));
	            primaryTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
	                    MotionEvent.ACTION_UP, 0, 0, 0));
	        }
	    }, 100);
	}
	

	/**
	 * Form-encodes s in UTF-8, so a space becomes '+'; null input returns an empty string.
	 */
	public static String urlEncodeUTF8(String s) 
	{
		String ret = "";
		try
		{
			ret = URLEncoder.encode(s, "UTF-8");
		}
		catch (Exception e)
		{
		}
		return ret;
	}
	
	
	/**
	 * Returns null when the extras lack the name or hold a non-String under it, and an empty
	 * string when the intent has no extras at all.
	 */
	public static String getExtraString(Intent intent, String name) 
	{
		String ret = "";
		try
		{
			ret = intent.getExtras().getString(name);
		}
		catch (Exception e)
		{
		}
		return ret;
	}
	
	/**
	 * Logs each ancestor of v at error level, starting with the direct parent, and stops quietly
	 * at the first parent that is not a ViewGroup.
	 */
	public static void printParentView(View v)
	{
		try {
			View g = v;
			while(true) {
				g = (ViewGroup)g.getParent();
				if( g == null ) break;
				Log.e("",g.toString());
			}
		} catch(Exception ex) {
		}
	}

	/**
	 * Walks up while parents are ViewGroups and returns the topmost one reached. A parent that is
	 * not a ViewGroup fails the cast and ends the walk; a view with no parent is returned itself.
	 */
	public static View getRootView(View v)
	{
		View ret = v;
		
		try {
			ViewGroup p;
			
			while(true) {
				p = (ViewGroup)ret.getParent();
				if( p == null ) break;
				ret = p;
			}
		} catch(Exception ex) {
		}
		
		return ret;
	}
	
	/**
	 * Logs v and then its subtree depth-first, with one '-' per level, so a root at spaces 0 has
	 * children prefixed "-". A child that is not a ViewGroup is logged, and then the failing cast
	 * ends its branch.
	 */
	public static void printSubView(View v, int spaces)
	{
		try {
			String s = "";
			for( int i = 0; i < spaces; i++ ) {
				s = s + "-";
			}
			Log.e("",s + v.toString());
			
			ViewGroup g = (ViewGroup)v;
			for( int i = 0; i < g.getChildCount(); i++ ) {
				View t = g.getChildAt(i);
				printSubView(t, spaces+1);
			}
		} catch(Exception ex) {
		}
	}
	
	/**
	 * Focuses v and asks the input method to show the keyboard for it; failures are ignored.
	 */
	public static void showKeyboard(Context ctx, View v) 
	{
		try {
			v.requestFocus();
			InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, 0);
		}
		catch(Exception ex) {
		}
	}
	
	/**
	 * Hides the keyboard for v's window, or for the activity's focused view when v is null; if
	 * neither is available, nothing happens.
	 */
	public static void hideKeyboard(Context ctx, View v) 
	{
		try {
			View v2 = v;
			if( v2==null && ctx instanceof Activity ) {
				v2 = ((Activity)ctx).getCurrentFocus();
			}
			InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v2.getWindowToken(), 0);
		}
		catch(Exception ex) {
		}
	}
	
	/**
	 * setBackground exists only from API 16; older devices use the deprecated equivalent.
	 */
	@SuppressLint("NewApi")
	public static void setBackground(View view, Drawable d)
	{
		try {
			if (Build.VERSION.SDK_INT >= 16) {
				view.setBackground(d);
			} else {
				view.setBackgroundDrawable(d);
			}
		} catch(Exception ex) {
		}
	}
	
	/**
	 * Deletes children before their directory, because delete fails on a non-empty directory. A
	 * null listing throws into the catch, leaving that directory in place without any report.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		try {
		    if (fileOrDirectory.isDirectory())
		        for (File child : fileOrDirectory.listFiles())
		            deleteRecursive(child);

		    fileOrDirectory.delete();
		} catch(Exception ex) {
		}
	}
	
	/**
	 * Queries the content URI for its media DATA column and returns the first row's path. A failed
	 * query or an empty result returns null. If the path is null and the URI starts with _CONTENT,
	 * the rest of the URI is URL-decoded and returned, so _CONTENT + "a%2Fb.jpg" gives "a/b.jpg".
	 */
	public static String getRealPathFromUri(Context context, Uri contentUri) {
	    Cursor cursor = null;
	    
	    String ret = null;
	    
	    try { 
	        String[] proj = { MediaStore.Images.Media.DATA };
	        cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        ret = cursor.getString(column_index);
	    } catch(Exception ex) {
	        if (cursor != null) {
	            try {
	                cursor.close();
	            } catch(Exception ex2) {
	            }
	        }
	        return null;
	    }
	    
	    try {
	    if (cursor != null) {
	        cursor.close();
	    }
	    if( ret == null && contentUri.toString().startsWith(_CONTENT) ) {
	    	ret = contentUri.toString().substring(Util._CONTENT.length());
	    	ret = URLDecoder.decode(ret, "UTF-8");
	    }
	    } catch(Exception ex) {
	    	ret = null;
	    }
	    
	    return ret;
	}

	/**
	 * Depth-first search for the first AbsListView, checking each child before descending into it;
	 * children that are not ViewGroups fail the cast and are skipped. Returns null if there is
	 * none.
	 */
	public static AbsListView getListChild(ViewGroup p) {
		AbsListView ret = null;
		
		for( int i = 0; i < p.getChildCount(); i++ ) {
			View v = p.getChildAt(i);
			if( v == null ) continue;
			
			if( v instanceof AbsListView ) {
				ret = (AbsListView)v;
				break;
			} else {
				try {
					ret = getListChild((ViewGroup)v);
					if( ret != null ) break;
				}  catch(Exception ex) {
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Nearest ancestor whose class is exactly targetClass, so subclasses do not match; null when
	 * the walk reaches the top or hits a parent that is not a ViewGroup.
	 */
	public static View getParent(View v, Class<?> targetClass) {
		View ret = null;
		
		try {
			while(true) {
				ViewGroup p = (ViewGroup)v.getParent();
				if( p.getClass().equals(targetClass) == true ) {
					ret = p;
					break;
				}
				v = p;
			}
		} catch(Exception ex) {
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Writes text as UTF-8, replacing the file, and syncs it to disk before closing. Returns false
	 * on any failure; a failure after opening can leave the file truncated or partial.
	 */
	public static boolean saveString(File file, String text) 
	{
		boolean ret = false;
		
		try {
			FileOutputStream fo = null;
			fo = new FileOutputStream(file);
			try {
				fo.write(text.getBytes("UTF-8"));
				fo.getFD().sync();
			} finally {
				fo.close();
			}
			ret = true;
		} catch(Exception ex) {
			ex.printStackTrace();
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Launches the package's main activity in a new task, or opens its market page when it is not
	 * installed; failures are ignored.
	 */
	public static void openApp(Context ctx, String packageName, boolean installIfNot) {
		
		try
		{
			if( isInstalled(ctx, packageName) == true ) {
				Intent i = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(i);
			} else {
				Intent i = new Intent(Intent.ACTION_VIEW,
						    Uri.parse("market://details?id=" + packageName));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(i);
			}
		}
		catch (Exception e)
		{
		}
	}
	
    /**
     * True for large and xlarge screens, since the size bucket values increase with screen size.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    /**
     * Wide only when a tablet-sized screen is in landscape.
     */
    public static boolean isWideLayout(Context context) {
    	int ori =  context.getResources().getConfiguration().orientation;
        return ori == Configuration.ORIENTATION_LANDSCAPE && isTablet(context);
    }
        
    public static void linkifyHttp(TextView v) {
	    // Create the pattern for recognizing URL's starting with http://, https://, ftp:// or file://
	    Pattern pattern = Pattern.compile("\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");

	    Linkify.addLinks(v, pattern, null);

	    v.setMovementMethod(LinkMovementMethod.getInstance());
	}
       
    /**
     * Same results as getExtraString: null for a missing or non-String extra, and an empty string
     * when there are no extras.
     */
    public static String loadStringExtra(Intent i, String key) 
    {
    	String ret = "";
    	try {
    		ret = i.getExtras().getString(key);
    	} catch(Exception ex) {
    	}
    	return ret;
    }
}
