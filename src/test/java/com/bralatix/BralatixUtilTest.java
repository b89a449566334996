/*
 * Calls the static helpers of Util from a set-up activity, one group at a time, and checks each
 * result. The groups cover HTTP GET and POST with cookies, digests and ciphers, JSON and
 * HTML-entity helpers, device and package lookups, file serialization, zip compression, reading
 * assets, launching intents and the browser, view-tree helpers and callAsync. The loopback server
 * echoes the method, the Cookie header, the User-Agent header and the body, so each HTTP assertion
 * sees exactly what the helper sent.
 */
package com.bralatix;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bralatix.util.Util;
import com.evvevia.util.Encrypt;
import com.sun.net.httpserver.HttpServer;
import com.velbevan.mcalendarglb.Host;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BralatixUtilTest {
	HttpServer server;

	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}

	@Test
	public void utilHelpersWorkForACaller() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// A missing header appears as the text "null" in the echo.
			String echo = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Cookie") + " "
					+ ex.getRequestHeaders().getFirst("User-Agent") + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			byte[] out = echo.getBytes("UTF-8");
			// The echo length is known in advance, so a fixed Content-Length is sent.
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(out); }
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
		// setup takes the activity through create, start and resume, so it can hold a content view
		// and start activities.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// HTTP and cookies
		CookieSyncManager.createInstance(activity);
		CookieManager.getInstance().setCookie("127.0.0.1", "sid=s1");
		assertEquals("s1", Util.getCookieValue("127.0.0.1", "sid"));
		// Only the prefix is checked, because the user agent queryHttp sends is not fixed here.
		assertTrue(Util.queryHttp(url).startsWith("GET sid=s1 "));
		ArrayList<NameValuePair> data = new ArrayList<>();
		data.add(new BasicNameValuePair("k", "가"));
		// The Korean value goes into the form body percent-encoded as UTF-8. The echo itself ends
		// without a newline, so the trailing one comes from how postHttp reads the reply.
		assertEquals("POST sid=s1 agent/1 k=%EA%B0%80\n", Util.postHttp(url, data, "agent/1"));

		// digests, ciphers, JSON, HTML entities
		assertEquals("ce1473cf80c6b3fda8e3dfc006adc315", Util.MD5("abc"));
		assertEquals("secret text", Util.decodeString(Util.encodeString("secret text")));
		assertEquals("", Util.encryptDes("secret text", "short")); // no plaintext when the key is wrong
		assertEquals("secret", Util.decodeString2(Encrypt.encrypt("k1", "secret"), "k1"));
		// With the wrong key, decodeString2 returns null rather than garbage.
		assertNull(Util.decodeString2(Encrypt.encrypt("k1", "secret"), "k2"));
		// For input that is not a ciphertext under k1, decodeStringNoNull returns the input
		// unchanged instead of null.
		assertEquals("plain", Util.decodeStringNoNull("plain", "k1"));
		// One object serves every JSON helper: an entity-encoded string, a number and a boolean
		// stored as strings, and an explicit null.
		JSONObject o = new JSONObject("{\"s\":\"&#54620;&lt;b&gt; &amp; A\",\"n\":\"7\",\"b\":\"1\",\"z\":null}");
		assertEquals("한<b> & A", Util.getJsonUnescapeHTML(o, "s"));
		assertEquals("ａ", Util.unescapeHTML("&#65345;"));
		// Both n and b are strings, so getJsonInt and getJsonBoolean must convert them; "1" reads
		// as true.
		assertEquals(7, Util.getJsonInt(o, "n"));
		assertTrue(Util.getJsonBoolean(o, "b"));
		// A JSON null comes back as an empty string.
		assertEquals("", Util.getJsonString(o, "z"));

		// device and app info
		assertTrue(Util.getDeviceId(activity).length() > 0);
		assertTrue(Util.isInstalled(activity, activity.getPackageName()));
		assertTrue(Util.getAppName(activity, "none").length() > 0);

		// files, assets, serialization, zip
		assertTrue(Util.writeObjectToFile(activity, new ArrayList<>(Arrays.asList("a", "b")), "obj.ser"));
		assertEquals(Arrays.asList("a", "b"), Util.readObjectFromFile(activity, "obj.ser"));
		// 4095 one-byte characters followed by three 3-byte ones make 4104 bytes, so the first
		// Korean character takes bytes 4095 to 4097 and spans the 4096 mark.
		String text = "x".repeat(4095) + "가나다";
		assertEquals(text, new String(Util.decompressZip(Util.compressZip(text)), "UTF-8"));
		byte[] cut = Arrays.copyOf(Util.compressZip(text), 10); // truncated data fails, not hangs
		// Runs on its own executor with a 10-second limit, so a loop would end as a timeout; the
		// expected outcome is a DataFormatException wrapped by the Future.
		Future<byte[]> unzip = Executors.newSingleThreadExecutor().submit(() -> Util.decompressZip(cut));
		assertTrue(assertThrows(ExecutionException.class, () -> unzip.get(10, TimeUnit.SECONDS)).getCause() instanceof DataFormatException);
		File apk = new File(activity.getCacheDir(), "assets.zip");
		// The entry sits under assets/, the layout AssetManager reads when the zip is added as an
		// asset path.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/text.txt"));
			zip.write(text.getBytes("UTF-8"));
		}
		AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
		// addAssetPath is not public, so it is called by reflection to mount the zip.
		ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
		// Only getAssets is overridden, so getStringFromAsset reads the zip while everything else
		// comes from the activity.
		Context withAsset = new ContextWrapper(activity) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
		assertEquals(text, Util.getStringFromAsset(withAsset, "text.txt"));

		// intents and browser
		Util.openNativeBrowser(activity, "http://example.test/p");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.test/p", view.getDataString());
		// com.example.none is not installed, so openIntentURL falls back to a market details link
		// for that package.
		assertTrue(Util.openIntentURL(activity, "intent:host#Intent;package=com.example.none;end;"));
		assertEquals("market://details?id=com.example.none", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(Util.openIntentURL(activity, "intent://host/p#Intent;scheme=foo;package=" + activity.getPackageName() + ";end;"));
		assertEquals("foo://host/p", shadowOf(activity).getNextStartedActivity().getDataString());
		TextView linked = new TextView(activity);
		linked.setText("see http://a.example/x");
		Util.linkifyHttp(linked);
		assertEquals("http://a.example/x", linked.getUrls()[0].getURL());

		// keyboard and view helpers
		LinearLayout root = new LinearLayout(activity);
		FrameLayout middle = new FrameLayout(activity);
		ListView list = new ListView(activity);
		EditText edit = new EditText(activity);
		root.addView(middle);
		middle.addView(list);
		middle.addView(edit);
		activity.setContentView(root);
		// getListChild finds the ListView one level below the FrameLayout.
		assertSame(list, Util.getListChild(root));
		assertSame(root, Util.getParent(edit, LinearLayout.class));
		Util.showKeyboard(activity, edit);
		assertTrue(edit.hasFocus());
		Util.removeView(edit);
		// removeView has detached edit from middle, leaving only the list.
		assertEquals(1, middle.getChildCount());

		// callAsync: run on another thread, result back on the calling one
		Object[] result = new Object[2];
		Util.callAsync(new Util.AsyncDelegate() {
			public Object run() { return Thread.currentThread().getName(); }
			public void result(Object retVal) { result[0] = retVal; result[1] = Thread.currentThread(); }
		});
		assertTrue(Host.waitFor(() -> result[0] != null, 5000));
		// run executed on another thread, while result came back on the test thread.
		assertTrue(!result[0].equals(Thread.currentThread().getName()));
		assertSame(Thread.currentThread(), result[1]);
	}
}
