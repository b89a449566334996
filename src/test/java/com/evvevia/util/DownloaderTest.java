/*
 * Runs AsyncDownloader and ImageContainer against a loopback server with a text route and an image
 * route. The image route counts hits, records each If-Modified-Since header, and answers 304
 * whenever one is sent, 404 after a delay for paths containing "missing", and otherwise a 4x4 PNG
 * with a fixed Last-Modified. download starts a downloader and waits for its single callback. The
 * tests check text and asset reads, disk caching with revalidation, that scaled decodes of the
 * cache leave no files open, and that image views share one download per URL and ignore a late
 * failure for a URL they have left.
 */
package com.evvevia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.evvevia.widget.AsyncImageView;
import com.sun.net.httpserver.HttpServer;
import com.velbevan.mcalendarglb.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	/**
	 * Sent with every 200 image, so a revalidating request must echo it back.
	 */
	private static final String LAST_MODIFIED = "Tue, 01 Jul 2014 10:00:00 GMT";
	private HttpServer server;
	private String base;
	private final AtomicInteger imageHits = new AtomicInteger();
	/**
	 * Entry n holds the header of the n-th image request, or null when none was sent.
	 */
	private final List<String> ifModifiedSince = new ArrayList<>();
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void serve() throws Exception {
		// Encoded once and served as the body of every 200 image reply.
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/text", exchange -> {
			byte[] bytes = "hello\r\nworld".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.createContext("/img", exchange -> {
			imageHits.incrementAndGet();
			String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
			ifModifiedSince.add(since);
			if (exchange.getRequestURI().getPath().contains("missing")) {
				// The delay lets the view switch to another URL before this failure comes back.
				try { Thread.sleep(300); } catch (InterruptedException e) { }
				exchange.sendResponseHeaders(404, -1);
			} else if (since != null) {
				// Any conditional request gets a 304, whatever date it carries.
				exchange.sendResponseHeaders(304, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
				exchange.sendResponseHeaders(200, png.size());
				exchange.getResponseBody().write(png.toByteArray());
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private AsyncDownloader download(String url, AsyncDownloader.ContentType type) {
		List<Boolean> results = new ArrayList<>();
		// The URL is passed twice; the callback records only the success flag of each completion.
		AsyncDownloader downloader = new AsyncDownloader(url, context, url, (d, ok) -> results.add(ok), null);
		downloader.setContentType(type);
		downloader.start();
		// Returns only after exactly one callback, since the download runs off the test thread.
		assertTrue(Host.waitFor(() -> results.size() == 1, 5000));
		return downloader;
	}

	@Test
	public void downloaderGetsTextImagesAndAssetsAndRevalidatesItsDiskCache() {
		// The server sends CRLF between the lines and no final newline; the text comes back with
		// LF endings and a newline after each line.
		assertEquals("hello\nworld\n", download(base + "/text", AsyncDownloader.ContentType.AUTO).getText());
		// A name with no scheme is read from the assets, and the PNG file's bytes include the text
		// "PNG".
		assertTrue(download("overlay_love.png", AsyncDownloader.ContentType.AUTO).getText().contains("PNG"));

		String url = base + "/img/a.png";
		assertNotNull(download(url, AsyncDownloader.ContentType.AUTO).getBitmap());
		assertEquals(2, context.getCacheDir().list().length);

		// AUTO skips the fresh cache but asks with If-Modified-Since; the 304 serves the cached file
		assertNotNull(download(url, AsyncDownloader.ContentType.AUTO).getBitmap());
		// The second image request carried the first reply's Last-Modified value.
		assertEquals(LAST_MODIFIED, ifModifiedSince.get(1));

		// IMAGE uses the fresh cache without asking
		assertNotNull(download(url, AsyncDownloader.ContentType.IMAGE).getBitmap());
		// Still two hits, because the IMAGE download never reached the server.
		assertEquals(2, imageHits.get());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scaledDecodesOfTheCacheLeaveNoFileOpen() {
		String url = base + "/img/c.png";
		download(url, AsyncDownloader.ContentType.IMAGE);
		// The process's open descriptors are listed under /proc/self/fd, so this check depends on
		// Linux.
		File fds = new File("/proc/self/fd");
		int before = fds.list().length;
		for (int i = 0; i < 20; i++) {
			AsyncDownloader cached = new AsyncDownloader(url, context, url, null, null);
			// The small maximum size makes getCache decode the cached 4x4 file scaled.
			cached.setMaxSize(2);
			cached.setContentType(AsyncDownloader.ContentType.IMAGE);
			assertNotNull(cached.getCache());
		}
		// Twenty decodes may add fewer than ten descriptors, which leaves room for files opened
		// elsewhere in the meantime.
		assertTrue(fds.list().length + " after " + before, fds.list().length < before + 10);
	}

	@Test
	public void imageContainerDownloadsEachUrlOnceAndImageViewShowsIt() {
		String url = base + "/img/b.png";
		AsyncImageView one = new AsyncImageView(context);
		AsyncImageView two = new AsyncImageView(context);
		// Only one has a default image, which must show at once, before the download ends.
		one.setDefaultImage(com.velbevan.mcalendarglb.R.drawable.icon);
		one.setURL(url, 0);
		two.setURL(url, 0);
		assertNotNull(one.getDrawable());

		assertTrue(Host.waitFor(() -> two.getDrawable() != null, 5000));
		// The shared container holds the bitmap under the URL, and the view shows that very
		// instance.
		Bitmap bitmap = ImageContainer.instance().get(context, url, 0, null);
		assertSame(bitmap, ((BitmapDrawable) one.getDrawable()).getBitmap());
		// Two views on the same URL made only one request.
		assertEquals(1, imageHits.get());

		// a late error for an address the view has left does not replace its new image
		one.setURL(base + "/img/missing.png", 0);
		one.setURL(url, 0);
		Host.wait(600);
		assertSame(bitmap, ((BitmapDrawable) one.getDrawable()).getBitmap());

		// After 51 adds with distinct keys, key0, the oldest of them, is gone while key1 remains.
		for (int i = 0; i <= 50; i++)
			ImageContainer.instance().add("key" + i, bitmap);
		assertNull(ImageContainer.instance().get(context, "key0", 0, null));
		assertSame(bitmap, ImageContainer.instance().get(context, "key1", 0, null));
	}
}
