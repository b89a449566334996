package com.evvevia.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvevia.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AuthorizationActivity extends Activity {

    private WebView _webView;
    
	/**
	 * Subclass hook for the page that is loaded when the intent has no usable "url" extra.
	 */
	protected String getHomeURLString(){ return "https://m.portal.example/wrapper/hide_title.html?rurl=https%3a%2f%2fm.portal.example%2flogin%2flogin.html"; }
	/**
	 * Host and key together decide what getLoggedID reads, and so what counts as logged in.
	 */
	protected String getCookieHost(){ return "portal.example"; }
	protected String getCookieKeyForAuth(){ return "ez_id"; }
	
	protected TitleBar _titleBar;
	/**
	 * A value of zero or below means no resource, and onCreate then paints a drawable in the tint
	 * color instead.
	 */
	protected int getTitleBackgroundResource(){ return 0; }
	protected int getTitleTintColor(){ return 0xFF9A9AAA; }

	@Override
    public void onResume()
    {
        super.onResume();
		// Relies on onCreate having created the CookieSyncManager, which the activity lifecycle
		// guarantees happens before the first onResume.
		CookieSyncManager.getInstance().startSync();
    }
	
	@Override
	public void onPause() 
	{
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onBackPressed(){
		// Back walks the WebView history first and leaves the activity only when there is no page
		// to go back to.
		if(_webView.canGoBack())
			_webView.goBack();
		else
			super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must run before any CookieSyncManager.getInstance call in onResume, onPause or
		// onPageFinished.
		CookieSyncManager.createInstance(this);
				
        FrameLayout frame = new FrameLayout(this);
        setContentView(frame);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams( android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT );
        
        LinearLayout contentsLayout = new LinearLayout( this );
        contentsLayout.setOrientation( LinearLayout.VERTICAL );
        
        _titleBar = new TitleBar(this);
        _titleBar.setRightButtonText("닫기");
        // The right button closes the activity, and the left one is hidden, so back navigation is
        // left to onBackPressed.
        _titleBar.getRightButton().setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        _titleBar.getLeftButton().setVisibility(View.GONE);
        
        _titleBar.setTintColor(getTitleTintColor());
        if(getTitleBackgroundResource() > 0) _titleBar.setBackgroundResource(getTitleBackgroundResource()); 
        else{
	        // The fill is the tint color multiplied by itself, which gives a darker shade. For the
	        // default 0xFF9A9AAA, each channel c becomes roughly c*c/255, so 0x9A turns into about
	        // 0x5D.
	        Drawable d = new PaintDrawable(getTitleTintColor());  

	        d.setColorFilter(getTitleTintColor(), PorterDuff.Mode.MULTIPLY);

	        _titleBar.setBackgroundDrawable(d);
        }

		_webView = new WebView(this);
		contentsLayout.addView(_titleBar, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		contentsLayout.addView(_webView, android.view.ViewGroup.LayoutParams.FILL_PARENT ,android.view.ViewGroup.LayoutParams.FILL_PARENT );
        frame.addView( contentsLayout , frameParams);
		
		// JavaScript must be on for page alerts to reach onJsAlert below.
		_webView.getSettings().setJavaScriptEnabled(true);

        _webView.getSettings().setDomStorageEnabled(true);
		
		_webView.setWebViewClient(new MyWebViewClient());
		
		_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		            
		_webView.setWebChromeClient( new WebChromeClient() 
		{ 
           @Override
           public boolean onJsAlert(WebView view, String url, String message, final JsResult result) 
           { 
               // The alert is shown as a native dialog that cannot be cancelled. result.confirm
               // runs only from OK, so the page's script waits until the user taps it. Returning
               // true tells the WebView that the alert was handled.
               new AlertDialog.Builder(AuthorizationActivity.this)
                   .setTitle("알림").setMessage(message)
                   .setPositiveButton(android.R.string.ok,
                           new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) {
                                   result.confirm();
                               }
                           }).setCancelable(false).create().show();
               return true; 
           } 
        });
		
		try
		{
			String url = null;
			// Extras are null when the activity starts without any, and the extra then counts as
			// missing, just like an empty string.
			if(getIntent().getExtras() != null){
				url = getIntent().getExtras().getString("url");
			}
			
			if(url == null || url.length() == 0)
				loadUrl(getHomeURLString());
			else
				loadUrl(url);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		updateButtons();

		// Poll the auth cookie every second and close once logged in
		final Timer timer = new Timer();
		// Created on the main thread in onCreate, so handleMessage runs there, and the cookie
		// check and finish stay off the timer's background thread.
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				// This is the only place the timer is cancelled, so ticks stop only once the
				// activity is finishing or destroyed.
				if(isFinishing() || isDestroyed()) { timer.cancel(); return; }
				String id = getLoggedID();
				
				// A non-empty cookie value closes the activity; the next tick then sees
				// isFinishing and cancels the timer.
				if(id != null && id.length() > 0)
					finish();
			}
		};
		
		final TimerTask task = new TimerTask() {  
			 @Override  
			 public void run() {  
				if(handler != null) handler.sendEmptyMessage(0);
			} 
		};  
		
		// The first tick fires immediately, then one every 1000 ms.
		timer.schedule(task, 0, 1000);
	}
		
	public void onClickBack(View v)
	{
		_webView.goBack();
	}

	public void onClickForward(View v)
	{
		_webView.goForward();
	}

	public void onClickReload(View v)
	{
		_webView.reload();
	}
	
	public void onClickClose(View v)
	{
		finish();
	}
	
	/**
	 * Empty here. It is called after creation, after each page finishes and after load errors, so
	 * a subclass can override it to refresh navigation controls.
	 */
	public void updateButtons()
	{
	}

	private void startApplication(String sURL){
        try { 
            Intent intent = null; 

            if(sURL.startsWith("tel://"))
            {
            	String[] token = sURL.split("://");
            	if(2 > token.length) return; 
            	intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + token[1]));
            }
            else if(sURL.startsWith("map://"))
            {
            	String[] token = sURL.split("://");
            	if(2 > token.length) return; 
            	intent = new Intent(Intent.ACTION_VIEW ,Uri.parse("geo:" + token[1]));
            }
            else
            {
            	String[] token = sURL.split("://");
            	if(2 > token.length) return; 
            	intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + token[1]));
            }

            // Launches the target in a new task, separate from this activity's task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 

            startActivity(intent); 
        } catch(ActivityNotFoundException e) { 
            Toast.makeText(this, "Activity를 찾을 수 없습니다.", Toast.LENGTH_LONG).show(); 
            return; 
        } catch(SecurityException e){ 
            Toast.makeText(this, "Application이 Permission을 가지고 있지 않습니다.", Toast.LENGTH_LONG).show(); 
            return; 
        }
	}
	
	private class MyWebViewClient extends WebViewClient
	{
		public boolean shouldOverrideUrlLoading(WebView webView, String sURL)
		{
			String url = sURL;
			
			try
			{
				url = url.replace("external://", "http://").replace("internal://", "http://");
				
				if(sURL.indexOf("external://") == 0)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);		
				}
				else if(url.startsWith("http://" ) || url.startsWith("https://"))
				{
					webView.loadUrl(url);
				}
				else
				{
					startApplication(sURL);
				}
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// Returning true means the WebView never loads the URL on its own; every navigation
			// goes through the branches above.
			return true;
		}

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon) 
		{
			_titleBar.setTitleText("Loading...");
		};
		
		public void onPageFinished(WebView webView, String url)
		{
			updateButtons();
			
			_titleBar.setTitleText(webView.getTitle());
			
			// Flushes cookies to storage so the timer's getLoggedID check can see a cookie set by
			// the page that just finished.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override 
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
			updateButtons();
		}
	}
	
	/**
	 * A non-null, non-empty result ends the activity on the next timer tick.
	 */
	protected String getLoggedID(){ return Util.getCookieValue(getCookieHost(), getCookieKeyForAuth()); }
	
	/**
	 * Adds one extra request header, built from the OS release, package name, app version name and
	 * device model. If reading the package info fails, the map stays empty and the page loads with
	 * no extra header. If the two-argument load throws, it retries with a plain load.
	 */
	private void loadUrl(String url){
		try{
			Map<String, String> map = new HashMap<String, String>();
			
			try{
				String strPackage = getPackageName();
				
				PackageManager manager = getPackageManager();
				PackageInfo info = manager.getPackageInfo(strPackage, 0);
				
				String strVer = String.format("VELBEVAN/1.0.0 Android/%s %s/%s %s/%s", Build.VERSION.RELEASE, strPackage, info.versionName, Build.MODEL, Build.VERSION.RELEASE);
				map.put("User-Agent-Extension-VELBEVAN", strVer);
			} catch(Exception e){}
			
			_webView.loadUrl(url, map);
		} catch(Exception e){
			_webView.loadUrl(url);
		}
	}
}
