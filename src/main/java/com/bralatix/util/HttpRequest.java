/*
 * Runs one HTTP GET or POST with a loopj SyncHttpClient on a shared pool of ten threads and
 * delivers the outcome to a delegate on the thread that built the request. The constructor sets
 * the user agent, locale and cookie headers, and creates a Handler bound to the constructing
 * thread's looper. start queues run on the pool, and the response callbacks there wrap status,
 * text and error in a ResultData sent to that handler. On success the handler copies the client's
 * cookie store into the WebView CookieManager before calling the delegate; cancel clears the
 * delegate and shuts the connection down.
 */
package com.bralatix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;

public final class HttpRequest {
	final static String LOG_TAG = "HttpRequest";
	final static int TIMEOUT = 10 * 1000;
	
	//
	// Interface
	//
	public interface HttpRequestDelegate {
		/**
		 * Called on the handler's thread. error is null on success, and response is an empty
		 * string when the body is absent or can't be decoded.
		 */
		void onResult(HttpRequest request, int statuscode, String response, Throwable error);
		/**
		 * Progress is posted to the same handler queue as the result message, so it is delivered
		 * on the same thread.
		 */
		void onProgress(int bytesWritten, int totalSize);
	}
	
	//
	// static
	//
	private static final ExecutorService _threadPool = Executors.newFixedThreadPool(10);
	
	//
	// member
	//
	String 					_identifier 	= null;
	Object 					_userInfo 		= null;
	String 					_url 			= null;
	RequestParams 			_params 		= null;
	HttpRequestDelegate 	_delegate 		= null;
	
	//
	// member
	//	
	WeakReference<Context> _context;
	Handler _handler;
	
	/**
	 * Carries one response from the pool thread to the handler as Message.obj.
	 */
	class ResultData {
		public ResultData(int statusCode, String text, Throwable error) {
			super();
			this.statusCode = statusCode;
			this.text = text;
			this.error = error;
		}		
		public int statusCode;
		public String text;
		public Throwable error;
	}
	
	//
	// 생성자
	//
	SyncHttpClient				_client;
	PersistentCookieStore 		_cookieStrore;
	
	/**
	 * Construct this on a thread with a looper, such as the main thread: without one the Handler
	 * constructor throws, and the rest of the setup is skipped by the catch.
	 */
	@SuppressLint("HandlerLeak")
	public HttpRequest(Context context, String identifier, String url, RequestParams params, HttpRequestDelegate delegate, Object userInfo) {
		try {
			_context 			= new WeakReference<Context>(context);
			_identifier 		= identifier;
			_url 				= url;
			_params 			= params;
			_delegate 			= delegate;
			_userInfo 			= userInfo;
			
			_handler = new Handler() {
				@Override
		    	public void handleMessage(Message msg) {
					try {
						ResultData data = (ResultData)msg.obj;
						
						// Cookies are copied only when there was no error, so the cookies from a
						// failed response stay out of the WebView.
						if ( data.error == null ) {
							try {
								setCookies(_context.get(), _cookieStrore);
							}catch ( Exception e ) {
							}
						}
						
						if ( _delegate != null ) {
							_delegate.onResult(HttpRequest.this, data.statusCode, data.text, data.error);
						}
					}catch ( Exception e ) {
					}
		    	};
			};
			
			_client = new SyncHttpClient();
			_client.setTimeout(TIMEOUT);;
			String version_name = "";
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				version_name = packageInfo.versionName;
			}catch ( PackageManager.NameNotFoundException e ) {
			}
				
			// Example: package a.b at version 1.0 on SDK 19 gives a.b/1.0 android/19.
			String userAgent = context.getPackageName() + "/" + version_name + " " + "android" + "/" + Build.VERSION.SDK_INT;
			_client.addHeader("User-Agent", userAgent);
		
			try {
				_client.addHeader("Locale", Util.getSystemLocale(context).toString());
			}catch ( Exception e ) {
			}
			
			// The client's cookies persist in this store. The WebView cookies for this host are
			// sent as one Cookie header, which replaces any Cookie header set earlier on this
			// client.
			_cookieStrore = new PersistentCookieStore(_context.get());
			_client.setCookieStore(_cookieStrore);
			
			// A malformed url throws here and is caught, so the request goes out without WebView
			// cookies.
			URL u = new URL(url);
			String domain = u.getHost();
						
			CookieManager cm = CookieManager.getInstance();
			String cookieStr = cm.getCookie(domain);
			if ( cookieStr != null && cookieStr.length() > 0 ) {
				_client.removeHeader("Cookie");
				_client.addHeader("Cookie", cookieStr);
			}			
		}catch ( Exception e ) {
		}
	}
	
	public SyncHttpClient getHttpClient() {
		return _client;
	}
	
	public String getIdentifier() {
		return _identifier;
	}
	
	public Object getUserInfo() {
		return _userInfo;
	}
	
	// Copies the received cookies into the WebView cookie manager
	public static void setCookies(Context context, CookieStore cookieStore) {
		try {
			// Nothing happens for a null context or store, or for an empty store. Only name=value
			// is copied, keyed by the cookie's domain; path and expiry are not copied.
			if ( context != null && cookieStore != null && cookieStore.getCookies().size() > 0 ) {
				CookieSyncManager.createInstance(context);
				
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				
				for ( Cookie cookie : cookieStore.getCookies() ) {
					cookieManager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue());
				}
				
				CookieSyncManager.getInstance().sync();
			}
		}catch ( Exception e ) {
		}
	}
	
	public void run() {
		try {
			// The client is synchronous, so these callbacks run on the pool thread; each one
			// forwards through _handler to reach the delegate's thread.
			AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
                @Override
                public void onFinish() {
                	Log.d(LOG_TAG, "onFinish");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                	try {
                		Log.d(LOG_TAG, "onSuccess");
                		
                		if ( _handler != null ) {
		                	String response = "";
		                	try {
								response = new String(responseBody, "UTF-8");
							} catch (Exception e) {
							}                	
		                	
		                	Message msg = new Message();
		                	msg.obj = new ResultData(statusCode, response, null);
		                	_handler.sendMessage(msg);
                		}
                	}catch ( Exception e ) {

                	}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                	try {
	                	Log.d(LOG_TAG, "onFailure");

	                	if ( _handler != null ) {
			                String response = "";
			                try {
								// A null body makes the String constructor throw, which leaves
								// response as an empty string.
								response = new String(responseBody, "UTF-8");
							} catch (Exception e) {
							}             
			                
			                Message msg = new Message();
			                msg.obj = new ResultData(statusCode, response, error);
			                _handler.sendMessage(msg);
	                	}
                	}catch (Exception e) {
					}
                }
                
                @Override
                public void onProgress(final int bytesWritten, final int totalSize) {
                	if ( _handler != null ) {
                		_handler.post(new Runnable() {
                			
                			@Override
                			public void run() {
		                		if ( _delegate != null ) {
		                			_delegate.onProgress(bytesWritten, totalSize);
		                		}
                			}
                			
                		});
                	}
                }
            };
            
			try {
				// Uses the library's shared default factory with the browser-compatible hostname
				// check.
				SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
				socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				_client.setSSLSocketFactory(socketFactory);
			}catch ( Exception e ) {         		
			}
			
			// Sends a POST when params were given and a GET otherwise.
			if ( _params != null ) {
				_client.post(_context.get(), _url, _params, handler);
			}else{
				_client.get(_context.get(), _url, null, handler);
			}
		}catch ( Exception e ) {
			e.printStackTrace();
			// The request could not be sent, e.g. a URL that does not parse: the delegate hears the error.
			if ( _handler != null ) {
				_handler.sendMessage(_handler.obtainMessage(0, new ResultData(0, "", e)));
			}
		}
		
		Log.d(LOG_TAG, "Thread end !!");
	}
	
	/**
	 * The delegate is cleared first, so a failure caused by the shutdown, or a result still queued
	 * on the handler, reaches no one.
	 */
	public void cancel() {
		try {
			_delegate = null;
			_client.getHttpClient().getConnectionManager().shutdown();
		}catch ( Exception e ) {
		}
	}
	
	/**
	 * Each call queues another run, so calling start twice sends the request twice; when all ten
	 * pool threads are busy, the request waits its turn.
	 */
	public synchronized void start() {
		_threadPool.execute(new Runnable() {

			@Override
			public void run() {
				HttpRequest.this.run();
			}
			
		});
	}
}
