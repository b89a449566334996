/*
 * Static helpers used across the app: blocking HTTP GET and form POST that carry the WebView
 * cookies for the target host, MD5 hex digests, file copy and asset reading, wrappers around
 * Encrypt, cookie and JSON field lookups, a run-off-thread-then-deliver helper, a device
 * identifier and a browser launcher. Most helpers catch every exception and return an empty
 * string, null or their input rather than throw. queryHttp1 and postHttp1 do the HTTP work, while
 * queryHttp and postHttp run them on a fresh thread and wait for the result.
 */
package com.evvevia.util;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class Util {
	/**
	 * Returns the response body stream, which the caller must close, or null if anything fails.
	 */
	public static InputStream getInputStreamFromUrl( String url, int timeout )
	{
		InputStream content = null;
	    try
	    {	        
	        HttpGet httpGet = new HttpGet(url);
	        HttpClient httpClient = new DefaultHttpClient();
	        
	        // The timeout is in milliseconds and applies to both connecting and reading; a
	        // negative value, as passed by queryHttp(url), keeps the client defaults.
	        if( timeout >= 0 )
	        {
	        	HttpParams params = httpClient.getParams();
		        HttpConnectionParams.setConnectionTimeout(params, timeout);
		        HttpConnectionParams.setSoTimeout(params, timeout);	 
	        }
	
	        CookieStore cookieStore = new BasicCookieStore();
	        
	        HttpContext localContext = new BasicHttpContext();  	
		    // The request uses a fresh, empty cookie store, so cookies set by the response are not
		    // kept for later calls.
		    localContext.setAttribute("http.cookie-store", cookieStore);	
		    
		    // Cookie lookup failures are caught separately, so the request is still sent without
		    // the Cookie header.
		    try
		    {
		    	URL u = new URL( url );
			    String domain = u.getHost();
			    CookieManager cm = CookieManager.getInstance();
			    String cookie = cm.getCookie(domain);
			    httpGet.addHeader("Cookie", cookie);
		    }
		    catch( Exception e )
		    {
		    	e.printStackTrace();
		    }
		    
	        HttpResponse response = httpClient.execute(httpGet, localContext);
	
	        // receive response as inputStream
	        content = response.getEntity().getContent();
	    }
	    catch( Exception e )
	    {
	    	e.printStackTrace();
	    }
	    
	    return content;
	}
	
	/**
	 * The request runs on a worker thread, but this call blocks until it finishes. The result
	 * passes through a holder of this call alone, so concurrent calls each get their own.
	 */
	public static String queryHttp( final String url, final int timeout )
	{
		final String[] response = { "" };
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				response[0] = queryHttp1( url, timeout );
			}
		});
		th.start();
		
		try {
			// join blocks the caller; if it is interrupted, the method returns whatever the holder
			// has, the empty string when the worker has not finished.
			th.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response[0];
	}
	
	public static String queryHttp1( String url, int timeout )
    {	
	    try
	    {
	    	StringBuilder sb = new StringBuilder();
		    // A null stream from getInputStreamFromUrl makes this throw, which ends in the empty
		    // string; so a failed request and an empty body look alike.
		    BufferedReader reader = new BufferedReader(new InputStreamReader(getInputStreamFromUrl( url, timeout )));
		    
		    String line = null;
		    
			while ((line = reader.readLine()) != null) {
				// Every line, the last included, gets a newline, so "a" arrives as "a\n".
				sb.append(line + "\n");
			}
			reader.close();
			
			return sb.toString();
	    }
	    catch( Exception e )
	    {
	    	e.printStackTrace();
	    }
	    
	    return "";
    }

	/**
	 * Passes -1, so no timeout is set.
	 */
	public static String queryHttp( String url )
	{
		return queryHttp( url, -1 );
	}
	
	private static String postHttp1( String url, ArrayList<NameValuePair> data, int timeout, String userAgent )
    {	
	    try
    	{	

	    	HttpPost post = new HttpPost(url);
	    	HttpClient httpclient = new DefaultHttpClient();	
	    	
            try
            {
            	if( timeout >= 0 )
    	        {
    	        	HttpParams params = httpclient.getParams();
    		        HttpConnectionParams.setConnectionTimeout(params, timeout);
    		        HttpConnectionParams.setSoTimeout(params, timeout);	 
    	        }
    	    	
            	URL u = new URL( url );
			    String domain = u.getHost();
			    CookieManager cm = CookieManager.getInstance();
			    String cookie = cm.getCookie(domain);
			    
			    
			    post.addHeader("Cookie", cookie);
            }
            catch( Exception e )
            {
            	e.printStackTrace();
            }
            
            // A null or empty agent leaves the client's default User-Agent.
            if( userAgent != null && userAgent.length() > 0 )
            	post.addHeader("User-Agent", userAgent);
            
    	    // Form pairs are URL-encoded as UTF-8, e.g. name "q" with value "a b" is sent as
    	    // q=a+b.
    	    post.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
    	    // Unlike the GET path, no per-call context is passed, so the client's own cookie
    	    // handling applies.
    	    HttpResponse response =httpclient.execute(post);
    	    final InputStream in = response.getEntity().getContent();
    	    StringBuilder sb = new StringBuilder();
		    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		    
		    String line = null;
		    
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			// Shutting the client down closes its connection.
			httpclient.getConnectionManager().shutdown();
	    	
	    	return sb.toString();
    	}
    	catch( Exception e )
    	{
    		e.printStackTrace();
    	}
    	
    	return "";
    }
	
	/**
	 * Works like queryHttp, with the result passed through a holder of this call alone.
	 */
	public static String postHttp( final String url, final ArrayList<NameValuePair> data, int timeout, final String userAgent )
	{
		final String[] response = { "" };
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				response[0] = postHttp1( url, data, timeout, userAgent );
			}
		});
		th.start();
		
		try {
			th.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return response[0];
	}
	
	/**
	 * These overloads fill in -1 for no timeout and null for no User-Agent.
	 */
	public static String postHttp( final String url, final ArrayList<NameValuePair> data )
	{
		return postHttp( url, data, -1, null );
	}
	
	public static String postHttp( final String url, final ArrayList<NameValuePair> data, String userAgent )
	{
		return postHttp( url, data, -1, userAgent );
	}
	
	public static String postHttp( final String url, final ArrayList<NameValuePair> data, int timeout )
	{
		return postHttp( url, data, timeout, null );
	}
    
	/**
	 * Hashes the UTF-16LE bytes, two per character, so "a" is digested as 0x61 0x00 and the result
	 * differs from an MD5 of UTF-8 text. A null input fails in both getBytes calls and ends in the
	 * outer catch, returning an empty string.
	 */
	public static String MD5( String str )
    {
    	try
    	{
    		byte[] bytes = null;
    		
    		try
    		{
    			bytes = str.getBytes( "UTF-16LE" );
    		}
    		catch( Exception e )
    		{
    			bytes = str.getBytes();
    		}
    		
    		if( bytes != null )
    		{
    			MessageDigest md = MessageDigest.getInstance("MD5"); 
		        byte[] msg = md.digest(bytes);
		
		        StringBuffer sb = new StringBuffer(32);
		
		        for(int i=0; i<msg.length; i++) {
		        	// The mask turns the signed byte into 0..255, so -1 becomes "ff" rather than
		        	// "ffffffff"; 16 bytes give 32 hex digits.
		        	sb.append(String.format("%02x", msg[i] & 0xff));
		        }
		        
		        return sb.toString().toLowerCase( Locale.ENGLISH );
    		}
    		
    		return "";
    	}
    	catch( Exception e )
    	{
    		e.printStackTrace();
    	}
    	
    	return "";
	}
    
    /**
     * Same digest as MD5, with the hex digits in upper case.
     */
    public static String MD5_Uppper( String str )
    {
    	try
    	{
    		byte[] bytes = null;
    		
    		try
    		{
    			bytes = str.getBytes( "UTF-16LE" );
    		}
    		catch( Exception e )
    		{
    			bytes = str.getBytes();
    		}
    		
    		if( bytes != null )
    		{
    			MessageDigest md = MessageDigest.getInstance("MD5"); 
		        byte[] msg = md.digest(bytes);
		
		        StringBuffer sb = new StringBuffer(32);
		
		        for(int i=0; i<msg.length; i++) {
		        	sb.append(String.format("%02x", msg[i] & 0xff));
		        }
		        
		        return sb.toString().toUpperCase();
    		}
    		
    		return "";
    	}
    	catch( Exception e )
    	{
    		e.printStackTrace();
    	}
    	
    	return "";
	}
    
    public static void copyFile( Context ctx, String src, String dst )
    {
    	FileInputStream fileIn = null;
    	FileOutputStream fileOut = null;
    	try
    	{
    		fileIn = new FileInputStream( src );
            fileOut = new FileOutputStream( dst );
            byte[] buf = new byte[4096];
            int bufLen;
            // read returns -1 at end of file, which ends the loop.
            while ((bufLen = fileIn.read(buf)) > 0) {
              fileOut.write(buf, 0, bufLen);
            }
            // sync forces the written bytes to storage before the streams close.
            fileOut.getFD().sync();
            fileIn.close();
            fileOut.close();
    	}
    	catch( Exception e )
    	{
    		e.printStackTrace();
    		// Each close is tried on its own, so a null or failing stream does not stop the other
    		// from closing.
    		try { fileIn.close(); } catch( Exception e2 ) {}
    		try { fileOut.close(); } catch( Exception e2 ) {}
    	}
    }
    
    /**
     * An empty password, or any exception from Encrypt.encrypt, returns the text unchanged.
     */
    public static String encodeString(String text, String passwd) 
    {
    	String ret = text;
    	try
    	{
			if( passwd.length() != 0 ){
				ret = Encrypt.encrypt( passwd, text );			
			}
    	}
    	catch( Exception e )
    	{
    		
    	}
    	
		return ret;
	}
    
    /**
     * Falls back to the input text when decryption throws or yields null or empty.
     */
    public static String decodeString( String text, String passwd )
    {
    	String ret = text;
    	try
    	{
    		if( passwd.length() != 0 )
    		{  
    			String newVal = Encrypt.decrypt( passwd, text );	
    			if( newVal != null && newVal.length() != 0 ){
    				ret = newVal;
    			}
    		}
    	}
    	catch( Exception e )
    	{
    		
    	}
    	
    	return ret;
    }
    
    /**
     * Same as decodeString but returns null on those failures, so the caller can tell a failed
     * decode from a plain input.
     */
    public static String decodeString2( String text, String passwd )
    {
    	String ret = null;
    	try
    	{
    		if( passwd.length() != 0 )
    		{  
    			String newVal = Encrypt.decrypt( passwd, text );	
    			if( newVal != null && newVal.length() != 0 ){
    				ret = newVal;
    			}
    		}
    	}
    	catch( Exception e )
    	{
    		
    	}
    	
    	return ret;
    }
	
    /**
     * Returns null when the asset cannot be opened; the caller closes the stream.
     */
    public static InputStream getAssetFileStream( Context context, String fileName )
    {
        AssetManager assetMgr = context.getApplicationContext().getAssets(); 
        InputStream is = null;
         
        try 
        {
           is = assetMgr.open(fileName);
        }
        catch( IOException e ) 
        {
           e.printStackTrace();
        }

        return is;
    }


    public static String getCookieValue( String host, String name )
	{
    	try
    	{
    		CookieManager cm = CookieManager.getInstance();    		

    		// Splits "a=1; ez_id=abc" into fields, then each field at '=', comparing names
    		// case-insensitively: name "EZ_ID" returns "abc". For "k=x=y" only "x" is returned,
    		// and "k=" splits to one part and is skipped. Any exception yields an empty string.
    		String[] fields = cm.getCookie( host ).split(";\\s*");
    		
    		for(int i = 0; i < fields.length; ++i){
    			
    			String[] values = fields[i].split("=\\s*");
    			
    			if(values.length >= 2 ){
    				
    				if( values[0].equalsIgnoreCase( name ) ){    						
    					return values[1];
    				}
    			}
    		}
    	}
    	catch( Exception e )
    	{
    		
    	}
		return "";
	}
    
    public static String getEzdayID()
    {
    	// Reads the ez_id cookie for this fixed host.
    	return getCookieValue( "webportal.example", "ez_id" );
    }
    
    public static String getJson( JSONObject json, String name )
    {
    	String ret = null;
		try
		{
			// Returns null when the key is absent.
			ret = json.getString( name );
		}
		catch( Exception e )
		{
			
		}
		
		return ret;
    }
    
    public static String getJsonString( JSONObject json, String name )
    {
    	String ret = getJson( json, name );
    	if( ret == null )
    		ret = "";
    	
    	return ret;
    }
    
    public static int getJsonInt( JSONObject json, String name )
    {
    	int ret = 0;
    	try
    	{
    		// Parsing goes through the string form, so 12 and "12" both give 12, while "1.5" or a
    		// missing key give 0.
    		ret = Integer.parseInt( json.getString( name ) );
    	}
    	catch( Exception e )
    	{
    		
    	}
    	return ret;
    }
    
    public static boolean getJsonBoolean( JSONObject json, String name )
    {
    	String s = getJson( json, name );
    	// Only the string "1" counts as true; "true" or a missing key give false.
    	return s == null ? false : s.equals("1");
    }

	public static void callAsync(AsyncDelegate delegate ) {
		// The Handler binds to the calling thread's looper, so callAsync must be called from a
		// looper thread, and result() runs there with the value run() returned on the worker
		// thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				delegate.result(msg.obj);
			}
		};

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Object obj = delegate.run();

				Message msg = new Message();
				msg.obj = obj;

				handler.sendMessage(msg);
			}
		});

		thread.start();
	}
    
	
	/**
	 * run() executes on a background thread; result() receives its return value on the thread that
	 * called callAsync.
	 */
	public static interface AsyncDelegate{
		public Object run();
		public void result( Object value );
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	public static String getDeviceId( Context context )
	{
		// Tries the telephony device ID first, then Build.SERIAL when the API level is at least 9,
		// then an MD5 of ANDROID_ID; each failure falls through to the next step.
		String deviceId = "";
		 try{
             TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
             
             deviceId =  phoneMgr.getDeviceId();
             if( deviceId != null && deviceId.length() > 0 )
           	  return deviceId;
		 }
		 catch( Exception e )
		 {
			 
		 }
		 
		 try{
             if (Build.VERSION.SDK_INT >= 9) {  
                 deviceId = Build.SERIAL;
                 if( deviceId != null && deviceId.length() > 0 )
                	 return deviceId;
             }  
		 }
		 catch( Exception e ){}
		 
		 
		 // Reset so that a null or empty serial is not returned when the last step throws.
		 deviceId = "";
		 try{
			 deviceId = MD5( Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) );
		 }
		 catch( Exception e ){}
		 
		 return deviceId;
	}
	
	static public String getStringFromAsset(Context context, String fileName){
		AssetManager am = context.getAssets();
		InputStream is = null;
		
		// The bytes are decoded at once, so a character split between two reads stays whole.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		
		try{
			is = am.open(fileName);
						
			int readLen = 0;
			byte[] buffer = new byte[1024 * 4];
			
			// read returns -1 at end of stream; the bytes are then decoded with the platform
			// default charset.
			while( (readLen = is.read(buffer) ) >=0 ){
				buf.write( buffer, 0, readLen);
			}
			
			return buf.toString();
			
		}catch(Exception e){
		}finally{
			try{ if( is != null ) is.close(); }catch(Exception e){}
		}
		
		return "";
	}

	/**
	 * Looks among the activities that view text/html for one whose class name contains either
	 * marker and launches it explicitly. With no match, the generic VIEW intent with data and type
	 * is sent; if anything throws, a plain VIEW intent without a type is tried once.
	 */
	public static void openNativeBrowser(Context context, String url){
		try{		
    		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
    		PackageManager manager = context.getPackageManager();
    		Uri uri = Uri.parse(url);

    		browserIntent.setDataAndType(uri, "text/html");
    		List<ResolveInfo> list = manager.queryIntentActivities(browserIntent, 0);		    	

    		for(ResolveInfo ri : list) {
    			String n = ri.activityInfo.name;

    			if( n.contains(".BrowserActivity") || n.contains(".SBrowserMainActivity")) {
    				// getLaunchIntentForPackage returns null for a package with no launcher
    				// activity; the resulting exception drops to the plain VIEW fallback.
    				browserIntent = manager.getLaunchIntentForPackage(ri.activityInfo.packageName);

    				ComponentName comp = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);

    				browserIntent.setAction(Intent.ACTION_VIEW);

    				browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
    				browserIntent.setComponent(comp);
    				browserIntent.setData(uri);

    				break;
    			}			    		
    		}

    		// NEW_TASK is required when the context is not an Activity.
    		browserIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
    		context.startActivity(browserIntent);
    	}catch(Exception e){
    		try{
    			Uri uri = Uri.parse(url);

    			Intent i = new Intent(Intent.ACTION_VIEW);
    			i.setData(uri);

    			i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
    			context.startActivity(i);
    		}catch(Exception e2){}
		}
	}
}
