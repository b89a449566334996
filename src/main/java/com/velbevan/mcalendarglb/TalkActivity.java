/*
 * Hosts a DroidGap web view that opens the home_url string, with back, forward, reload and home
 * buttons. The button states are refreshed at creation and after every page load.
 * MyBrowserDelegate drives the progress bar and decides which URLs stay in the view, which open in
 * WebViewActivity and which go to other apps. onActivityResult sends a cached camera image back to
 * the page as Base64, or reports a failure. Cookie syncing and the LiveClient are started in
 * onResume and stopped in onPause.
 */
package com.velbevan.mcalendarglb;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velbevan.ezadsystem.EzAdSystem;
import com.evvevia.util.LiveClient;
import com.phonegap.DroidGap;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.codec.binary.Base64;

public class TalkActivity extends BaseActivity {
	DroidGap _webView;
	ProgressBar _progStatus;
	
	LiveClient _live;
	
	@Override
	public void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();  
		_live = new LiveClient("android." + getPackageName());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
		_live.close();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_activity);

		// Must run before the getInstance calls in onResume and onPause, and onCreate always runs
		// first.
		CookieSyncManager.createInstance(this);  
		
		_webView = (DroidGap) findViewById(R.id.webView);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.getSettings().setDomStorageEnabled(true);
		_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);		
		_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		_webView.setBrowserDelegate(new MyBrowserDelegate());

		_progStatus = (ProgressBar) findViewById(R.id.progressBar);

		updateButtons();
		_webView.loadUrl(getString(R.string.home_url));

		// 한국 통신사(MCC 450)에서만 광고 월 요청
		Configuration conf = getResources().getConfiguration(); 
		if(conf.mcc == MainActivity.MCC_KOREA )
			EzAdSystem.requestWall(this);
	}
	
	
	private void updateButtons() {
		View v;
		v = findViewById(R.id.goBack);
		// Called before the first load and again from onLoadEnd, because the history changes with
		// each load.
		v.setEnabled(_webView.canGoBack());
		v = findViewById(R.id.goForward);
		v.setEnabled(_webView.canGoForward());
		v = findViewById(R.id.home);
		// Home is enabled only when there is history to go back to, since onClickHome only moves
		// backward.
		v.setEnabled(_webView.canGoBack());
	}

	public void onClickBack(View v) {
		_webView.goBack();
	}

	public void onClickForward(View v) {
		_webView.goForward();
	}

	public void onClickReload(View v) {
		_webView.reload();
	}

	public void onClickHome(View v) {
		// Jumps straight to the first history entry. At current index 3, this calls
		// goBackOrForward(-3).
		_webView.goBackOrForward(-_webView.copyBackForwardList().getCurrentIndex());
	}

	public class MyBrowserDelegate extends DroidGap.BrowserDelegate {
		public void onLoadBegin(WebView webView, String url) {
			_progStatus.setVisibility(View.VISIBLE);
		}

		public void onLoadEnd(WebView webView, String url) {
			_progStatus.setVisibility(View.GONE);
			updateButtons();
			CookieSyncManager.getInstance().sync();
		}

		public void onProgressChanged(WebView webView, int prog) {
			_progStatus.setProgress(prog);
		}
		
		
		public boolean beforeNavigate(WebView webView, String url) {
			try {
				String link = url;
				link = link.replace("external://", "http://");
				link = link.replace("internal://", "http://");

				if( url.indexOf("internal://") == 0 ) {
					Intent intent = new Intent(TalkActivity.this, WebViewActivity.class);
					intent.putExtra("url", link);
					startActivity(intent);
					return true;
				}
				else if ( (link.startsWith("http://") || link.startsWith("https://")) == true ) {
					return false;
				}
				else {
					// Any other scheme, such as tel: or market:, goes to whichever app handles
					// ACTION_VIEW. If none can be started, the view gets the URL instead.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(link));
						startActivity(intent);
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Handles the result for every requestCode and assumes the image was written to
		// pg_camera.jpg in the cache directory.
		if(resultCode == Activity.RESULT_OK) {
			try {
				File outFile = new File(getCacheDir(), "/pg_camera.jpg");
				FileInputStream fis = new FileInputStream(outFile);
	            // Sizes the buffer from available(), then reads the file into it with a single
	            // read call.
	            byte[] code = new byte[fis.available()];
	            fis.read(code);
	            fis.close();

	            byte[] output = Base64.encodeBase64(code);
            	String data = new String(output);
				_webView.processPicture(data);
			}
			catch (Exception e) {
				e.printStackTrace();
				_webView.failPicture("완료하지 못하였습니다.");
			}
			catch (OutOfMemoryError e) {
				Toast.makeText(this, "메모리가 부족하여 해당 작업을 하지 못하였습니다.", Toast.LENGTH_LONG).show();
				_webView.failPicture("메모리가 부족하여 해당 작업을 하지 못하였습니다.");
			}
		}
		else {
			_webView.failPicture("완료하지 못하였습니다.");
		}
	}
}
