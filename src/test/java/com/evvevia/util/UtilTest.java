/*
 * Tests the Util helpers, the notification center, the cookie watcher and the live counter against
 * the Robolectric application. For the HTTP cases, a loopback server echoes each request back as
 * one line: the method, the Cookie header, the User-Agent header and the body. Replies can then be
 * checked for the WebView cookies and the form encoding. Each test registers the instance as an
 * observer where it needs one, and stop() removes it after every test so that one test's
 * notifications do not reach the next.
 */
package com.evvevia.util;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;
import com.velbevan.mcalendarglb.Host;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import servers.LiveServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private HttpServer server;
	private String base;
	private final List<String> heard = new ArrayList<>();
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, so base is built from the port actually bound;
		// a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The body is read byte by byte until read returns -1, so an empty body echoes as an
			// empty last field.
			for (int c; (c = in.read()) >= 0; )
				body.write(c);
			// A missing header echoes as "null" because getFirst returns null, so "GET sid=abc "
			// only matches when the cookie really arrived.
			String reply = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Cookie") + " "
					+ exchange.getRequestHeaders().getFirst("User-Agent") + " " + body.toString("UTF-8");
			byte[] bytes = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stop() {
		server.stop(0);
		// The center is reached through instance() in every test, so an observer left registered
		// would still receive the next test's notifications.
		NotificationCenter.instance().removeObserver(this);
	}

	/**
	 * Registered by the method name as a string, so it must stay public with this exact name and a
	 * single Object parameter.
	 */
	public void onNotice(Object userInfo) {
		heard.add(String.valueOf(userInfo));
	}

	@Test
	public void queryAndPostSendTheWebViewCookies() {
		CookieManager.getInstance().setCookie(base, "sid=abc");

		String query = Util.queryHttp(base + "q", 3000);
		// Only the prefix is checked because the User-Agent that queryHttp sends is whatever its
		// default is.
		assertTrue(query, query.startsWith("GET sid=abc "));
		ArrayList<NameValuePair> form = new ArrayList<>();
		form.add(new BasicNameValuePair("name", "가 b"));
		// The server echoes no newline, so the expected trailing "\n" comes from how postHttp
		// builds its result. "가" is three UTF-8 bytes percent-encoded as %EA%B0%80, and the space
		// becomes '+'.
		assertEquals("POST sid=abc app/1.0 name=%EA%B0%80+b\n", Util.postHttp(base + "p", form, 3000, "app/1.0"));
	}

	@Test
	public void concurrentQueriesAndPostsEachGetTheirOwnAnswer() throws Exception {
		List<String> wrong = new CopyOnWriteArrayList<>();
		List<Thread> threads = new ArrayList<>();
		// Eight threads each make five post/query pairs, for 40 of each, with thread t posting
		// k=v0 through k=v7.
		for (int t = 0; t < 8; t++) {
			ArrayList<NameValuePair> form = new ArrayList<>();
			form.add(new BasicNameValuePair("k", "v" + t));
			Thread th = new Thread(() -> {
				for (int i = 0; i < 5; i++) {
					String post = Util.postHttp(base + "p", form, 3000), query = Util.queryHttp(base + "q", 3000);
					// BasicNameValuePair prints as "name=value", so thread 3 expects its post
					// reply to end with " k=v3\n"; any reply carrying another thread's value is
					// recorded.
					if (post == null || !post.endsWith(" " + form.get(0) + "\n") || query == null || !query.startsWith("GET"))
						wrong.add(post + "|" + query);
				}
			});
			threads.add(th);
			th.start();
		}
		for (Thread th : threads)
			th.join();
		// Comparing the string form shows every mismatched reply in the failure message instead of
		// just a count.
		assertEquals("[]", wrong.toString());
	}

	@Test
	public void stringsDeviceAndAssetHelpers() throws Exception {
		assertEquals("8214d1003f68a7d9b0356c0cbd7eee1a", Util.MD5("A"));
		String secret = Util.encodeString("memo", "1234");
		assertNotEquals("memo", secret);
		assertEquals("memo", Util.decodeString(secret, "1234"));
		// Decoding with the wrong key returns the input unchanged rather than garbled text.
		assertEquals(secret, Util.decodeString(secret, "0000"));
		assertFalse(Util.getDeviceId(context).isEmpty());
		// The PNG file signature contains the ASCII letters "PNG", so even binary assets come back
		// as a string holding them.
		assertTrue(Util.getStringFromAsset(context, "overlay_love.png").contains("PNG"));
		// 4095 one-byte characters put the three bytes of the first Korean character at offsets
		// 4095 to 4097, across the 4096-byte mark, so a reader that decodes fixed 4096-byte chunks
		// separately would break it.
		String text = "x".repeat(4095) + "가나다";
		File apk = new File(context.getCacheDir(), "assets.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			// The zip is laid out like an APK, with the asset under assets/, so addAssetPath can
			// serve it as "text.txt".
			zip.putNextEntry(new ZipEntry("assets/text.txt"));
			zip.write(text.getBytes("UTF-8"));
		}
		// The AssetManager constructor and addAssetPath are hidden APIs, so both are reached
		// through reflection.
		AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
		ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
		// Only getAssets is overridden, so Util reads the zip while every other call goes to the
		// real application.
		assertEquals(text, Util.getStringFromAsset(new ContextWrapper(context) {
			public AssetManager getAssets() { return assets; }
		}, "text.txt"));

		SettingUtil.setLong(context, "n", 7);
		assertEquals(7, SettingUtil.getLong(context, "n", 1));
		// A key that was never stored returns the given default.
		assertEquals("d", SettingUtil.getString(context, "s", "d"));

		Util.openNativeBrowser(context, "http://example.com/a");
		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals(Uri.parse("http://example.com/a"), started.getData());
	}

	@Test
	public void asyncCallsCookieWatcherAndNotifications() {
		NotificationCenter center = NotificationCenter.instance();
		center.addObserver("sent", this, "onNotice");
		// send delivers before it returns, while post only queues; heard stays at one entry until
		// Host.wait(0) runs.
		center.send("sent", "now");
		assertEquals("[now]", heard.toString());
		center.post("sent", "later");
		assertEquals(1, heard.size());
		Host.wait(0);
		assertEquals("[now, later]", heard.toString());

		Util.callAsync(new Util.AsyncDelegate() {
			public Object run() { return Thread.currentThread().getName(); }
			public void result(Object value) { heard.add("async " + value); }
		});
		assertTrue(Host.waitFor(() -> heard.size() == 3, 3000));
		// The thread name proves that run executed away from the main thread.
		assertNotEquals("async main", heard.get(2));

		center.addObserver(CookieWatcher.NOTIFICATION_COOKIE_CHANGED, this, "onNotice");
		CookieWatcher.instance().setHost("portal.example");
		CookieManager.getInstance().setCookie("http://portal.example/", "ez_id=kim");
		// The cookie is set for the host given to setHost; the watcher's notification carries the
		// new value, expected as "value=kim" in its string form.
		assertTrue(Host.waitFor(() -> heard.size() == 4, 3000));
		assertTrue(heard.get(3), heard.get(3).contains("value=kim"));
	}

	@Test
	public void liveCounterKeepsOneConnectionWhileReferenced() throws Exception {
		// The fixed port 9090 has to be where LiveCounter connects.
		LiveServer live = new LiveServer(9090);
		try {
			LiveCounter counter = LiveCounter.instance();
			counter.setContext(context);
			counter.addRef();
			counter.addRef();
			// Two addRef calls still open only one connection and send one entry, which names the
			// package prefixed by "android.".
			assertTrue(Host.waitFor(() -> live.connections().size() == 1 && live.entered().size() == 1, 5000));
			assertEquals("android." + context.getPackageName(), live.entered().get(0));
			counter.release();
			// The 200 ms pause gives a wrongly closed connection time to show before the count is
			// checked.
			Host.wait(200);
			assertEquals(1, live.connections().size());
			counter.release();
			// The connection closes only when the reference count returns to zero.
			assertTrue(Host.waitFor(() -> live.connections().isEmpty(), 5000));
		} finally {
			live.stop();
		}
	}
}
