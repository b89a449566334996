package com.velbevan.mcalendarglb;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evvevia.util.LiveClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebViewActivity extends BaseActivity
{
	private WebView 	_webView;
	private ProgressBar	_progStatus;
	
	/**
	 * Created in onResume and closed in onPause, so it is only usable while the activity is in the
	 * foreground.
	 */
	LiveClient	_live;
	
	public void onResume()
	{
		super.onResume();
		
		_live = new LiveClient("android." + getPackageName());
	}
	
	public void onPause()
	{
		super.onPause();
		
		_live.close();
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webviewactivity);
		
		_progStatus = (ProgressBar)findViewById(R.id.progStatus);
		
		_webView = (WebView)findViewById(R.id.webView);
		_webView.getSettings().setJavaScriptEnabled(true);
		
		_webView.getSettings().setDomStorageEnabled(true);
		
		_webView.setWebViewClient(new MyWebViewClient());
		
		_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		try
		{
			// Appends " <app name>/<versionName>" to the default user agent; if the package lookup
			// fails, the default agent is kept.
			_webView.getSettings().setUserAgentString(_webView.getSettings().getUserAgentString() +  " " + getString(R.string.app_name) + "/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		}
		catch(Exception e)
		{
			
		}
		

		_webView.setWebChromeClient(new WebChromeClient() 
		{
        	// Shows page alerts in a dialog that cannot be cancelled, and confirms the result only
        	// when OK is pressed. Returning true tells the WebView that the alert was handled
        	// here.
        	@Override
        	public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        	{
        		new AlertDialog.Builder(WebViewActivity.this)
        	    .setTitle("알림")
        	    .setMessage(message)
        	    .setPositiveButton(android.R.string.ok,
        	            new DialogInterface.OnClickListener()
        	            {
        	                public void onClick(DialogInterface dialog, int which)
        	                {
        	                	result.confirm();
        	                }
        	            })
        	    .setCancelable(false)
        	    .create()
        	    .show();

        		return true;
        	}
        	
		});
		
        // Without extras nothing is loaded.
        if(getIntent().getExtras() != null)
        {
        	_webView.loadUrl(getIntent().getExtras().getString("url"));
        }
        
        // Sets the back and forward buttons from the empty history, which leaves them disabled at
        // start.
        updateButtons();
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

	public void updateButtons()
	{
        View v = findViewById(R.id.goBack);
        v.setEnabled(_webView.canGoBack());
        
        v = findViewById(R.id.goForward);
        v.setEnabled(_webView.canGoForward());
	}
	
	private void startApplication(String url)
	{
		try
		{
			// Decodes with EUC-KR; if decoding fails, the URL is used still encoded.
			url = URLDecoder.decode(url, "EUC-KR");
		}
		catch(UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		
		try
		{
			Intent intent;
			if(url.startsWith("tel://"))
			{
				String[] tel = url.split("://");
				
				if(2 > tel.length)
					return;
				
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel[1]));
			}
			else if(url.startsWith("map://"))
			{
				String[] geo = url.split("://");
				
				if(2 > geo.length)
					return;
				
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + geo[1]));
			}
			else
			{
				String[] http = url.split("://");
				
				if(2 > http.length)
					return;
				
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + http[1]));
			}
			
			// Starts the intent in a new task so it opens outside this activity's stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);
			
		}
		catch(ActivityNotFoundException e)
		{
			String msg = "Activity를 찾을 수 없습니다.";
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
		catch(java.lang.SecurityException e)
		{
			String msg = "Application이 Permission을 가지고 있지 않습니다.";
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
	
	private class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url)
		{
			String link = url;
			
			try
			{		
				link = link.replace("external://", "http://");
				link = link.replace("internal://", "http://");
				
				if(url.indexOf("external://") == 0)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(link));
					startActivity(intent);
				}
				else if(link.startsWith("http://") || link.startsWith("https://"))
				{
					webView.loadUrl(link);
				}
				else
				{
					startApplication(url);
				}	
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			
			// Always returns true, so the WebView never navigates on its own, and every load goes
			// through the loadUrl call above.
			return true;
		}
				
		@Override
		public void onPageStarted(WebView webView, String url, Bitmap bm)
		{
	        View v = findViewById(R.id.reload);
	        // Reload stays disabled while a page loads and is re-enabled when the page finishes or
	        // an error is received.
	        v.setEnabled(false);

	        _progStatus.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView webView, String url)
		{
			updateButtons();

			findViewById(R.id.reload).setEnabled(true);

			_progStatus.setVisibility(View.GONE);
		}
		
		@Override
		public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
		{
			updateButtons();

			findViewById(R.id.reload).setEnabled(true);

			_progStatus.setVisibility(View.GONE);
		}
	} 
}
