/*
 * Checks the image views and AsyncDownloader against a loopback server. The server serves one
 * 40x20 red PNG and counts each served image in hits. It answers 404 for paths containing
 * "missing" and delays paths starting with /slow by 800 ms. NATIVE graphics mode makes Robolectric
 * decode real bitmaps, so their sizes can be compared. drawn reads the bitmap an ImageView shows
 * and assumes a BitmapDrawable.
 */
package com.bralatix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;

import com.bralatix.util.AsyncDownloader;
import com.bralatix.widget.AsyncImageView;
import com.bralatix.widget.AsyncRoundedImageView;
import com.sun.net.httpserver.HttpServer;
import com.velbevan.mcalendarglb.Host;
import com.velbevan.mcalendarglb.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BralatixImageTest {
	HttpServer server;

	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}

	static Bitmap drawn(View v) {
		return ((BitmapDrawable) ((android.widget.ImageView) v).getDrawable()).getBitmap();
	}

	@Test
	public void imagesLoadFromUrlCacheAndPath() throws Exception {
		// 40x20 so width and height differ, and a smaller decode shows up as a changed width.
		Bitmap src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		src.compress(Bitmap.CompressFormat.PNG, 100, png);
		AtomicInteger hits = new AtomicInteger();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/slow"))
				try { Thread.sleep(800); } catch (InterruptedException e) { }
			if (path.contains("missing")) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			hits.incrementAndGet();
			ex.getResponseHeaders().add("Content-Type", "image/png");
			ex.getResponseHeaders().add("Last-Modified", "Mon, 01 Jun 2020 00:00:00 GMT");
			ex.sendResponseHeaders(200, png.size());
			try (OutputStream os = ex.getResponseBody()) { os.write(png.toByteArray()); }
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// URL: downloaded once, shown with the fade-in, then served from memory and from the disk cache.
		AsyncImageView view = new AsyncImageView(activity);
		Bitmap[] loaded = new Bitmap[1];
		view.setOnLoadListener(bm -> loaded[0] = bm);
		view.setURL(base + "/a.png", 0);
		assertTrue(Host.waitFor(() -> loaded[0] != null, 5000));
		assertEquals(40, drawn(view).getWidth());
		// The fade-in animation is read through reflection. It must have started once the
		// downloaded image is shown.
		assertTrue(((Animation) ReflectionHelpers.getField(view, "_myFadeInAnimation")).hasStarted());
		AsyncImageView second = new AsyncImageView(activity);
		second.setURL(base + "/a.png", 0);
		// assertSame requires the very same Bitmap object, so the second view took it from the
		// in-memory cache without a download.
		assertSame(loaded[0], drawn(second));
		AsyncDownloader disk = new AsyncDownloader("d", activity, base + "/a.png", null, null);
		disk.setContentType(AsyncDownloader.ContentType.IMAGE);
		// run is called directly, so the fetch happens on the test thread. hits staying at 1 shows
		// it came from the disk cache, not the server.
		disk.run();
		assertEquals(20, disk.getBitmap().getHeight());
		assertEquals(1, hits.get());

		// A failed URL shows the default image; the failure of an earlier URL does not replace a later image.
		view.setDefaultImage(R.drawable.icon);
		view.setURL(base + "/missing.png", 0);
		// The listener receives null for a failed download, which is how this wait detects the
		// failure.
		assertTrue(Host.waitFor(() -> loaded[0] == null, 5000));
		assertTrue(view.getDrawable() != null && drawn(view) != loaded[0]);
		AsyncRoundedImageView rounded = new AsyncRoundedImageView(activity);
		rounded.setDefaultImage(R.drawable.icon);
		// Each view gets the same race: a slow failing URL is set, then a fast good one. The good
		// image arrives first, and the late failure must not replace it with the default image.
		for (View v : new View[] { view, rounded }) {
			Bitmap[] got = new Bitmap[1];
			if (v == view) {
				view.setURL(base + "/slow-missing.png", 0);
				view.setOnLoadListener(bm -> got[0] = bm);
				view.setURL(base + "/b.png", 0);
			} else {
				rounded.setURL(base + "/slow-missing.png", 0);
				rounded.setOnLoadListener(bm -> got[0] = bm);
				rounded.setURL(base + "/b.png", 0);
			}
			assertTrue(Host.waitFor(() -> got[0] != null, 5000));
			// 1200 ms outlasts the 800 ms delay of the slow failure, so its result has had time to
			// arrive.
			Host.wait(1200);
			assertEquals(40, drawn(v).getWidth());
		}

		// Local path: decoded off the UI thread at the asked size, then laid out by ratio.
		File file = new File(activity.getCacheDir(), "local.png");
		try (FileOutputStream out = new FileOutputStream(file)) { out.write(png.toByteArray()); }
		Bitmap[] local = new Bitmap[1];
		rounded.setOnLoadListener(bm -> local[0] = bm);
		rounded.setURL(file.getPath(), 10);
		assertTrue(Host.waitFor(() -> local[0] != null, 5000));
		// With maxSize 10, the 20-pixel width is half of the 40x20 source, a half-size decode.
		assertEquals(20, drawn(rounded).getWidth());
		// Width 200 and ratio 4 give a height of 200 / 4 = 50, so the ratio is width over height.
		rounded.setRatio(4f);
		rounded.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(50, rounded.getMeasuredHeight());
		// A ratio of -2 at width 200 measures 100 tall, the same as a ratio of 2.
		rounded.setRatio(-2f);
		rounded.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(100, rounded.getMeasuredHeight());
	}
}
