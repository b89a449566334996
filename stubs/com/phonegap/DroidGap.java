// Stand-in for com.phonegap.DroidGap (not the original code). Here it is only the WebView that
// TalkActivity uses: a BrowserDelegate hears page loads, progress and navigations, and the camera
// result is handed to the page by calling the page's JavaScript functions
// onPictureSuccess(base64Jpeg) and onPictureFail(message), if the page defines them.
package com.phonegap;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DroidGap extends WebView {

	/**
	 * Subclasses override the calls they need; by default nothing happens and
	 * beforeNavigate lets the WebView load the url itself.
	 */
	public static class BrowserDelegate {
		public void onLoadBegin(WebView webView, String url) {
		}

		public void onLoadEnd(WebView webView, String url) {
		}

		public void onProgressChanged(WebView webView, int progress) {
		}

		/**
		 * Returns true when the app handled the url, so the WebView does not load it.
		 */
		public boolean beforeNavigate(WebView webView, String url) {
			return false;
		}
	}

	private BrowserDelegate delegate;

	public DroidGap(Context context) {
		super(context);
		init();
	}

	public DroidGap(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (delegate != null)
					delegate.onLoadBegin(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (delegate != null)
					delegate.onLoadEnd(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return delegate != null && delegate.beforeNavigate(view, url);
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (delegate != null)
					delegate.onProgressChanged(view, newProgress);
			}
		});
	}

	public void setBrowserDelegate(BrowserDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Hands a taken picture (base64 JPEG data) to the page.
	 */
	public void processPicture(String data) {
		loadUrl("javascript:if(window.onPictureSuccess)onPictureSuccess('" + jsString(data) + "');");
	}

	/**
	 * Tells the page that taking a picture failed.
	 */
	public void failPicture(String message) {
		loadUrl("javascript:if(window.onPictureFail)onPictureFail('" + jsString(message) + "');");
	}

	private static String jsString(String s) {
		if (s == null)
			return "";
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
}
