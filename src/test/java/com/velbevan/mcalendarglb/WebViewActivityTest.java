/*
 * Builds WebViewActivity with a url extra and runs its WebViewClient and WebChromeClient by hand:
 * the first load, progress and button states around page events, a rewrite for each custom scheme,
 * an alert dialog that completes the JsResult, reload and close. next returns the next activity
 * started on the application, or null when there is none.
 */
package com.velbevan.mcalendarglb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void browserLoadsTheUrlAndRoutesEachScheme() {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", "http://talk.example/board");
		WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
		WebView web = (WebView) browser.findViewById(R.id.webView);
		ShadowWebView shadow = shadowOf(web);
		WebViewClient client = shadow.getWebViewClient();
		assertEquals("http://talk.example/board", shadow.getLastLoadedUrl());
		assertFalse(browser.findViewById(R.id.goBack).isEnabled());

		client.onPageStarted(web, "http://talk.example/board", null);
		assertEquals(View.VISIBLE, browser.findViewById(R.id.progStatus).getVisibility());
		assertFalse(browser.findViewById(R.id.reload).isEnabled());
		shadow.setCanGoBack(true);
		// onPageFinished reads the back and forward state the shadow was given just before, so
		// goBack turns on and goForward stays off.
		client.onPageFinished(web, "http://talk.example/board");
		assertEquals(View.GONE, browser.findViewById(R.id.progStatus).getVisibility());
		assertTrue(browser.findViewById(R.id.reload).isEnabled());
		assertTrue(browser.findViewById(R.id.goBack).isEnabled());
		assertFalse(browser.findViewById(R.id.goForward).isEnabled());

		// Unlike the talk tab, this client loads https itself and returns true.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://talk.example/next"));
		assertEquals("https://talk.example/next", shadow.getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, "internal://talk.example/board");
		assertEquals("http://talk.example/board", shadow.getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, "external://shop.example/item");
		assertEquals("http://shop.example/item", next().getDataString());
		client.shouldOverrideUrlLoading(web, "tel://0212345678");
		Intent dial = next();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0212345678", dial.getDataString());
		client.shouldOverrideUrlLoading(web, "map://37.56,126.97");
		assertEquals("geo:37.56,126.97", next().getDataString());

		// A one-element array lets the anonymous receiver report back to the test.
		final boolean[] confirmed = { false };
		// onJsAlert returns true and shows the message in an AlertDialog; its positive button
		// completes the JsResult, which calls onJsResultComplete.
		assertTrue(shadow.getWebChromeClient().onJsAlert(web, "http://talk.example/board", "Saved", new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) {
				confirmed[0] = true;
			}
		})));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.wait(0);
		assertTrue(confirmed[0]);

		browser.findViewById(R.id.reload).performClick();
		// getReloadInvocations counts reload calls on the shadow, so one click gives 1.
		assertEquals(1, shadow.getReloadInvocations());
		browser.onClickClose(null);
		// onClickClose finishes the activity; a null view is accepted.
		assertTrue(browser.isFinishing());
	}
}
