/*
 * Drives a bare subclass of the push service base class through real Robolectric service starts.
 * It sends a registration request, then a REGISTRATION intent whose id must be stored and posted
 * to a loopback /reg endpoint, then a RECEIVE intent that must become a notification. The endpoint
 * records each request body, and the registration URL is set statically before each test, so each
 * test posts to its own server. A second test gives the app a plain-text label instead of a label
 * resource and checks that a message still produces a notification.
 */
package com.evvevia.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;
import com.velbevan.mcalendarglb.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	/**
	 * Empty subclass, so only the base class's own handling runs.
	 */
	public static class PushService extends GCMIntentServiceBaseUtil {
	}

	private HttpServer server;
	private final List<String> posts = new CopyOnWriteArrayList<>();
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/reg", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Reads the request body byte by byte until end of stream.
			for (int c; (c = in.read()) >= 0; )
				body.write(c);
			posts.add(body.toString("UTF-8"));
			// A length of 2 matches the "ok" body written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		server.start();
		// Static and shared by every service instance, so it is pointed at this test's port before
		// each test.
		GCMIntentServiceBaseUtil.setRegURL("http://127.0.0.1:" + server.getAddress().getPort() + "/reg");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void deliver(Intent intent) {
		// Each delivery builds a new service and starts it with the intent.
		Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void registersPostsTheIdAndTurnsMessagesIntoNotifications() {
		// The sender 12345 must reappear on the REGISTER intent.
		GCMIntentServiceBaseUtil.request(context, "12345");
		Intent register = shadowOf(context).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("12345", register.getStringExtra("sender"));

		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		// The post is sent off the test thread, so its arrival is waited for before it is read.
		assertTrue(Host.waitFor(() -> posts.size() == 1, 5000));
		assertEquals("reg-1", GCMRegistrar.getRegistrationId(context));
		assertTrue(posts.get(0), posts.get(0).contains("q_id_push=reg-1"));
		assertTrue(posts.get(0), posts.get(0).contains("q_id_connkey=android." + context.getPackageName()));

		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Hi").putExtra("body", "Body"));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waited for, since the notification may be posted after startCommand returns.
		assertTrue(Host.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 5000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
		// The text is read as a CharSequence, which also accepts styled text.
		assertEquals("Body", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void messagesShowWhenTheAppLabelIsPlainText() {
		ApplicationInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
		// With labelRes at 0, the label comes from nonLocalizedLabel instead of a resource.
		app.labelRes = 0;
		app.nonLocalizedLabel = "Calendar";
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Hi").putExtra("body", "Body"));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Host.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 5000));
	}
}
