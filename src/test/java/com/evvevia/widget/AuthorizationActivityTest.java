/*
 * Drives AuthorizationActivity through its WebView: the first page loaded, the custom URL schemes,
 * JavaScript alerts, and finishing once the login cookie appears. Login counts calls to
 * getLoggedID so the test can show that the checks stop after the activity finishes. webViewOf
 * finds the WebView by a depth-first search of the decor view, since the test has no direct
 * reference to it.
 */
package com.evvevia.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velbevan.mcalendarglb.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationActivityTest {
	public static class Login extends AuthorizationActivity {
		int checks;

		@Override
		protected String getLoggedID() {
			// The counter is the only sign of how often the activity looks for the logged-in ID.
			checks++;
			return super.getLoggedID();
		}
	}

	private static WebView webViewOf(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		// Only ViewGroups are descended into, and the first WebView found ends the search.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webViewOf(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void opensLoginPageHandlesLinksAndAlertsAndFinishesOnTheCookie() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		WebView web = webViewOf(login.getWindow().getDecorView());
		assertEquals(login.getHomeURLString(), shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, "internal://m.portal.example/join.html");
		assertEquals("http://m.portal.example/join.html", shadowOf(web).getLastLoadedUrl());
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		client.shouldOverrideUrlLoading(web, "external://www.example.com/a");
		assertEquals(Uri.parse("http://www.example.com/a"), app.getNextStartedActivity().getData());
		client.shouldOverrideUrlLoading(web, "tel://0101234");
		Intent dial = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:0101234", dial.getAction() + " " + dial.getData());
		client.shouldOverrideUrlLoading(web, "map://37.5,127.0");
		assertEquals(Uri.parse("geo:37.5,127.0"), app.getNextStartedActivity().getData());

		AtomicBoolean confirmed = new AtomicBoolean();
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult r) {
				confirmed.set(true);
			}
		});
		// Returning true means the client handles the alert itself with a dialog showing the
		// page's message.
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, "http://m.portal.example/", "hello", result));
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("hello", shadowOf(alert).getMessage().toString());
		// The JsResult completes only after the positive button is clicked and the main looper
		// runs.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.wait(0);
		assertTrue(confirmed.get());

		// Setting the cookie on the portal host is what makes the activity finish.
		CookieManager.getInstance().setCookie("http://portal.example/", "ez_id=kim");
		assertTrue(Host.waitFor(login::isFinishing, 3000));
		// The first wait lets any check already under way settle. The count must then stay the
		// same for another 2.2 seconds, so the checks stop once the activity finishes.
		Host.wait(1200);
		int checks = login.checks;
		Host.wait(2200);
		assertEquals(checks, login.checks);
	}
}
