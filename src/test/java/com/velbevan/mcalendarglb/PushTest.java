/*
 * Tests push handling inside Robolectric. Starting MainActivity sends a REGISTER service intent; a
 * REGISTRATION broadcast with a registration_id then makes the app post the id to a PushServer on
 * port 80 and set the c2dmRegistered flag, a repeat broadcast posts nothing new, and an
 * unregistered broadcast clears the flag. A RECEIVE broadcast becomes notification 1, whose
 * content intent opens MainActivity with the decoded link or, for external_link, a view intent.
 */
package com.velbevan.mcalendarglb;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evvevia.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import servers.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	@Test
	public void registrationIdIsPostedToPushServerOnce() throws Exception {
		PushServer server = new PushServer(80);
		try {
			MainActivity main = Host.start().get();
			String pkg = main.getPackageName();
			Intent request = shadowOf(main.getApplication()).getNextStartedService();
			assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
			assertEquals("com.google.android.gsf", request.getPackage());
			assertTrue(((android.app.PendingIntent) request.getParcelableExtra("app")).isImmutable());

			// the push service answers the request
			Intent answer = new Intent(REGISTRATION).addCategory(pkg).setPackage(pkg).putExtra("registration_id", "reg-1");
			main.sendBroadcast(answer);
			// Flags live in the SharedPreferences file named after the package; mode 0 is
			// MODE_PRIVATE.
			SharedPreferences prefs = main.getSharedPreferences(pkg, 0);
			// Polls up to 50 × 100 ms, about 5 s, for the flag before asserting it.
			for (int i = 0; i < 50 && !prefs.getBoolean("c2dmRegistered", false); i++)
				Host.wait(100);
			assertTrue(prefs.getBoolean("c2dmRegistered", false));
			Map<String, String> post = server.posts().get(0);
			assertEquals("android", post.get("q_nm_device"));
			assertEquals(Util.getDeviceId(main), post.get("q_id_ref"));
			assertEquals("reg-1", post.get("q_id_device"));

			main.sendBroadcast(answer);
			Host.wait(500);
			// The same registration_id a second time must not post again: still one post after 500
			// ms.
			assertEquals(1, server.posts().size());

			main.sendBroadcast(new Intent(REGISTRATION).addCategory(pkg).setPackage(pkg).putExtra("unregistered", pkg));
			Host.wait(0);
			assertFalse(prefs.contains("c2dmRegistered"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void messageBecomesNotificationOpeningLauncherWithLink() {
		Application app = RuntimeEnvironment.getApplication();
		String pkg = app.getPackageName();
		// Extras arrive as strings; the link is URL-encoded and must come out decoded in the
		// content intent.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(pkg).setPackage(pkg)
				.putExtra("title", "Hello").putExtra("body", "News").putExtra("link", "http%3A%2F%2Fnews.example%2F1")
				.putExtra("enable_sound", "true").putExtra("enable_vibrate", "false").putExtra("enable_lights", "false")
				.putExtra("alert_once", "true"));
		Host.wait(0);

		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Hello", shadowOf(n).getContentTitle().toString());
		assertEquals("News", shadowOf(n).getContentText().toString());
		// Only the sound default is set, since vibrate and lights are "false".
		assertEquals(Notification.DEFAULT_SOUND, n.defaults);
		assertTrue((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://news.example/1", open.getStringExtra("url"));

		// an external link opens in a browser
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(pkg).setPackage(pkg)
				.putExtra("title", "Hello").putExtra("external_link", "http%3A%2F%2Fshop.example%2F"));
		Host.wait(0);
		// The second message reuses id 1, so it replaces the first notification.
		n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		open = shadowOf(n.contentIntent).getSavedIntent();
		// With external_link the content intent is an ACTION_VIEW on the decoded address instead
		// of MainActivity.
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://shop.example/", open.getDataString());
	}
}
