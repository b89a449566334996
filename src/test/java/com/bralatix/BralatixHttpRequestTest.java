/*
 * Drives HttpRequest against a loopback HttpServer under Robolectric. serve starts the server on a
 * free port. For each request it records the method, the User-Agent, Locale and Cookie headers,
 * and the body into seen, then answers "hello" with a sid cookie. The /slow path dribbles its
 * answer out, so a request can be cancelled while the answer is still arriving. Delegate keeps
 * what HttpRequest reports in volatile fields, so Host.waitFor polling sees values written by
 * whichever thread reports.
 */
package com.bralatix;

import android.app.Application;
import android.os.Looper;
import android.webkit.CookieManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.bralatix.util.HttpRequest;
import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;
import com.velbevan.mcalendarglb.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BralatixHttpRequestTest {
	HttpServer server;
	/**
	 * Each request overwrites these entries, so a check always reads the latest request. It is a
	 * ConcurrentHashMap because the server's handler thread writes it while the test reads it.
	 */
	final Map<String, String> seen = new ConcurrentHashMap<>();

	String serve() throws Exception {
		// Port 0 lets the system pick a free port. The returned URL uses the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			seen.put("method", ex.getRequestMethod());
			// Appending to "" turns a missing header into the text "null" rather than a null
			// reference, so assertions can still call String methods on it.
			seen.put("ua", "" + ex.getRequestHeaders().getFirst("User-Agent"));
			seen.put("locale", "" + ex.getRequestHeaders().getFirst("Locale"));
			seen.put("cookie", "" + ex.getRequestHeaders().getFirst("Cookie"));
			seen.put("body", new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			boolean slow = ex.getRequestURI().getPath().equals("/slow"); // "hello" 200 times, one every 50 ms
			byte[] out = "hello".getBytes("UTF-8");
			ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
			// A length of 0 makes HttpServer send a chunked body of open length for /slow.
			// Otherwise the exact 5-byte length is sent.
			ex.sendResponseHeaders(200, slow ? 0 : out.length);
			try (OutputStream os = ex.getResponseBody()) {
				for (int i = 0; i < (slow ? 200 : 1); i++) {
					os.write(out);
					os.flush();
					if (slow)
						Thread.sleep(50);
				}
				// "answered" means the whole body was written. "broken" means a write failed, as
				// when the client closes the connection mid-stream.
				seen.put("answered", "");
			} catch (Exception e) {
				seen.put("broken", "");
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}

	class Delegate implements HttpRequest.HttpRequestDelegate {
		volatile String response;
		volatile int status = -1;
		volatile Throwable error;
		final List<Integer> progress = new ArrayList<>();
		volatile boolean done;

		@Override
		public void onResult(HttpRequest request, int statuscode, String response, Throwable error) {
			this.status = statuscode;
			this.response = response;
			this.error = error;
			done = true;
		}

		@Override
		public void onProgress(int bytesWritten, int totalSize) {
			progress.add(bytesWritten);
		}
	}

	@Test
	public void getAndPostCarryHeadersCookiesAndResult() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String base = serve();
		// The request must carry this CookieManager cookie, and the server's Set-Cookie must end
		// up in the same store, as checked below.
		CookieManager.getInstance().setCookie("127.0.0.1", "web=1");

		Delegate get = new Delegate();
		new HttpRequest(app, "get", base + "/get", null, get, null).start();
		assertTrue(Host.waitFor(() -> get.done, 10000));
		assertEquals(200, get.status);
		assertEquals("hello", get.response);
		assertNull(get.error);
		assertFalse(get.progress.isEmpty());
		assertEquals("GET", seen.get("method"));
		// The User-Agent must start with the package name followed by a slash.
		assertTrue(seen.get("ua"), seen.get("ua").startsWith(app.getPackageName() + "/"));
		assertEquals(app.getResources().getConfiguration().locale.toString(), seen.get("locale"));
		assertTrue(seen.get("cookie"), seen.get("cookie").contains("web=1"));
		assertTrue(CookieManager.getInstance().getCookie("127.0.0.1").contains("sid=abc"));

		RequestParams params = new RequestParams();
		params.put("name", "v a");
		// Each request gets its own Delegate, so done from an earlier request cannot satisfy this
		// wait.
		Delegate post = new Delegate();
		new HttpRequest(app, "post", base + "/post", params, post, null).start();
		assertTrue(Host.waitFor(() -> post.done, 10000));
		assertEquals("POST", seen.get("method"));
		// Form encoding turns the space in "v a" into +.
		assertEquals("name=v+a", seen.get("body"));
		assertEquals("hello", post.response);

		// a URL the client cannot send still ends in onResult, with the error
		Delegate bad = new Delegate();
		new HttpRequest(app, "bad", base + "/get?tags=a|b", null, bad, null).start();
		assertTrue(Host.waitFor(() -> bad.done, 10000));
		assertTrue(bad.error instanceof IllegalArgumentException);
	}

	@Test
	public void cancelStopsARunningRequest() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String base = serve();
		Delegate d = new Delegate();
		HttpRequest request = new HttpRequest(app, "slow", base + "/slow", null, d, null);
		request.start();
		assertTrue(Host.waitFor(() -> !d.progress.isEmpty(), 5000)); // the answer is coming in
		request.cancel();
		assertTrue(Host.waitFor(() -> seen.containsKey("broken"), 5000)); // the client closed the connection
		// Waits for the worker thread to log its end, so any result it would hand on is already
		// queued. The outcome of this wait is not asserted.
		Host.waitFor(() -> ShadowLog.getLogsForTag("HttpRequest").stream().anyMatch(l -> l.msg.equals("Thread end !!")), 10000);
		// Runs everything queued on the main looper. A late onResult would therefore set done
		// before the assertion below.
		shadowOf(Looper.getMainLooper()).idle();
		// The cancelled request must not reach onResult at all, not even with an error.
		assertFalse(d.done);
	}
}
