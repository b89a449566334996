/*
 * Tests the push service base class end to end against a loopback HTTP server that records
 * registration posts and serves a PNG only when the test releases a semaphore. A registration
 * request is first checked as a started service intent. A REGISTRATION intent, delivered straight
 * to onHandleIntent, must then store the id and post it, once plainly and once with extra pairs.
 * Three RECEIVE messages must then fill notification 1: plain, with a large icon, and with a big
 * picture. The two image cases run through a real started service that is destroyed before the
 * image is released.
 */
package com.bralatix;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.bralatix.util.GCMIntentServiceBaseUtil;
import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;
import com.velbevan.mcalendarglb.Host;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BralatixPushTest {
	/**
	 * Created inside the test and stopped after it; it stays null if the test fails before
	 * creating it.
	 */
	HttpServer server;
	/**
	 * Handshake with the image handler: imageAsked gets a permit when an image request arrives,
	 * and the handler then blocks on imageGate until deliverThenDestroy releases it, so the
	 * download stays open across the service's destroy.
	 */
	final Semaphore imageAsked = new Semaphore(0), imageGate = new Semaphore(0);

	/**
	 * Concrete subclass so Robolectric can build it; deliver calls onHandleIntent directly on the
	 * test thread instead of going through startCommand.
	 */
	public static class Push extends GCMIntentServiceBaseUtil {
		void deliver(Intent intent) {
			onHandleIntent(intent);
		}

		@Override
		protected Intent getIntent(Context context, String link) {
			// Content intent bound to this package; the test only needs it to be non-null on the
			// finished notification.
			return new Intent(Intent.ACTION_VIEW).setPackage(context.getPackageName());
		}
	}

	/** The message is handled on the service's worker thread, and the service is destroyed, as the system does, before the image arrives. */
	void deliverThenDestroy(Intent message) {
		// startCommand hands the message to the service, and the handler must reach the image
		// request before destroy is called below.
		ServiceController<Push> service = Robolectric.buildService(Push.class, message).create().startCommand(0, 1);
		// Waits until the image request has reached the server, so destroy happens while the
		// download is in flight; the assert fails if that takes longer than 5000 ms.
		assertTrue(Host.waitFor(() -> imageAsked.tryAcquire(), 5000));
		service.destroy();
		// Released only after destroy, so the image must outlive the service's teardown to reach
		// the notification.
		imageGate.release();
	}

	@After
	public void stop() {
		// stop(0) closes the server at once, without waiting for open exchanges.
		if (server != null)
			server.stop(0);
	}

	@Test
	public void registrationIsPostedAndMessagesBecomeNotifications() throws Exception {
		// An 8x8 ARGB bitmap encoded as PNG is the body served for both the large icon and the big
		// picture.
		Bitmap src = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		src.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Concurrent list because the server's handler thread appends to it while the test thread
		// reads it.
		List<String> posts = new CopyOnWriteArrayList<>();
		// Port 0 lets the system choose a free port, which is read back below to build base.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// Only /reg bodies are recorded; every other path counts as an image request and waits
			// on the gate.
			boolean reg = ex.getRequestURI().getPath().equals("/reg");
			if (reg)
				posts.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			else {
				imageAsked.release();
				imageGate.acquireUninterruptibly(); // the image goes out when the test lets it
			}
			byte[] out = reg ? "ok".getBytes() : png.toByteArray();
			ex.getResponseHeaders().add("Content-Type", reg ? "text/plain" : "image/png");
			// The length is known in advance, so the reply carries a fixed Content-Length instead
			// of chunked encoding.
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(out); }
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// A created service instance that serves both as the Context for the registration calls
		// and as the direct target of deliver.
		Push push = Robolectric.buildService(Push.class).create().get();
		// Static settings shared by every instance: where ids are posted, and whether the server's
		// answer is toasted, which the "result : ok" check below relies on.
		GCMIntentServiceBaseUtil.setRegUrl(base + "/reg");
		GCMIntentServiceBaseUtil.setToastResult(true);

		// No id yet: the push service is asked for one; its answer is posted to the server.
		GCMIntentServiceBaseUtil.registerUserServer(push, "sender-1");
		// With no stored id, registering starts a REGISTER service intent that carries the sender,
		// read back here from the shadow application.
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", asked.getAction());
		assertEquals("sender-1", asked.getStringExtra("sender"));
		// Simulates the answer to that request; the id is stored at once and posted to the server
		// asynchronously.
		push.deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "REG-1"));
		assertEquals("REG-1", GCMRegistrar.getRegistrationId(push));
		// Both the post and the toast of the server's "ok" must appear, and both arrive off the
		// test thread.
		assertTrue(Host.waitFor(() -> posts.size() == 1 && "result : ok".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(posts.get(0), posts.get(0).contains("q_id_push=REG-1"));
		assertTrue(posts.get(0), posts.get(0).contains("q_id_connkey=android." + push.getPackageName()));

		ArrayList<NameValuePair> extra = new ArrayList<>();
		extra.add(new BasicNameValuePair("q_user", "u1"));
		// With an id now stored, the extra pair is posted together with it as a second request.
		GCMIntentServiceBaseUtil.registerUserServerWithExtra(push, "sender-1", extra);
		assertTrue(Host.waitFor(() -> posts.size() == 2, 5000));
		assertTrue(posts.get(1), posts.get(1).contains("q_id_push=REG-1") && posts.get(1).contains("q_user=u1"));

		// Messages: plain, with a large icon, with a big picture.
		NotificationManager nm = (NotificationManager) push.getSystemService(Context.NOTIFICATION_SERVICE);
		// Base message that the image cases copy, each adding one URL extra.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "T").putExtra("body", "B");
		push.deliver(message);
		// Every message is read back under id 1, so each later message must replace this same
		// notification.
		Notification plain = shadowOf(nm).getNotification(1);
		assertEquals("T", plain.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("B", plain.extras.getString(Notification.EXTRA_TEXT));
		assertNull(plain.getLargeIcon());

		deliverThenDestroy(new Intent(message).putExtra("large_image_url", base + "/large.png"));
		// The icon arrives after the service is destroyed, so the notification is polled instead
		// of read once.
		assertTrue(Host.waitFor(() -> shadowOf(nm).getNotification(1).getLargeIcon() != null, 5000));

		deliverThenDestroy(new Intent(message).putExtra("big_image_url", base + "/big.png"));
		assertTrue(Host.waitFor(() -> shadowOf(nm).getNotification(1).extras.get(Notification.EXTRA_PICTURE) != null, 5000));
		// contentIntent comes from the getIntent override.
		assertNotNull(shadowOf(nm).getNotification(1).contentIntent);
	}
}
