/*
 * Opens the talk tab of MainActivity, with resources for the mcc450 qualifier, and checks its
 * WebView: the home page loaded first, the progress bar and navigation buttons following page
 * events, how shouldOverrideUrlLoading routes each scheme, and how a camera result is handed back
 * to the page as JavaScript.
 */
package com.velbevan.mcalendarglb;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TalkActivityTest {

	@Test
	@Config(qualifiers = "mcc450")
	public void talkTabLoadsHomeAndRoutesLinksAndPictures() throws Exception {
		MainActivity main = Host.start().get();
		main.findViewById(R.id.bottomBar).findViewWithTag("talk").performClick();
		TalkActivity talk = (TalkActivity) main.getLocalActivityManager().getActivity("talk");
		WebView web = (WebView) talk.findViewById(R.id.webView);
		Host.wait(0);
		// The page fills the tab above the button row (Robolectric's WebView keeps a 0 frame).
		assertTrue(web.getMeasuredHeight() > talk.findViewById(R.id.goBack).getHeight());
		ShadowWebView shadow = shadowOf(web);
		assertEquals("http://talk.example/", shadow.getLastLoadedUrl());
		// Nothing to go back to yet, so the back and home buttons start disabled.
		assertFalse(talk.findViewById(R.id.goBack).isEnabled());
		assertFalse(talk.findViewById(R.id.home).isEnabled());

		shadow.getWebViewClient().onPageStarted(web, "http://talk.example/a", null);
		assertEquals(View.VISIBLE, talk.findViewById(R.id.progressBar).getVisibility());
		// setCanGoBack only changes what the shadow reports; the buttons update when
		// onPageFinished is called next.
		shadow.setCanGoBack(true);
		shadow.getWebViewClient().onPageFinished(web, "http://talk.example/a");
		assertEquals(View.GONE, talk.findViewById(R.id.progressBar).getVisibility());
		assertTrue(talk.findViewById(R.id.goBack).isEnabled());
		assertTrue(talk.findViewById(R.id.home).isEnabled());
		assertFalse(talk.findViewById(R.id.goForward).isEnabled());

		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "internal://talk.example/board"));
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://talk.example/board", browser.getStringExtra("url"));
		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://talk.example/b"));
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x"));
		assertEquals("market://details?id=x",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		FileOutputStream jpeg = new FileOutputStream(new File(talk.getCacheDir(), "pg_camera.jpg"));
		jpeg.write(new byte[] { 1, 2, 3 });
		jpeg.close();
		// Request code 1 with RESULT_OK reads pg_camera.jpg from the cache directory and passes
		// its bytes as Base64: 1, 2, 3 become AQID.
		talk.onActivityResult(1, Activity.RESULT_OK, null);
		assertEquals("javascript:if(window.onPictureSuccess)onPictureSuccess('AQID');", shadow.getLastLoadedUrl());
		// A canceled result calls onPictureFail instead.
		talk.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertTrue(shadow.getLastLoadedUrl().contains("onPictureFail("));
	}
}
