/*
 * Runs one Robolectric test over several bralatix helpers: NotificationCenter delivery and
 * observer lifetime, BoardCollection's tree order, the shared-object store, URI, rect and setting
 * helpers, ViewUtils hit testing, and CookieWatcher. Observer records whatever reaches its
 * handlers. Leaver removes itself from inside its own handler. Item is a BaseItem with a fixed
 * parent sequence, where 0 means no parent.
 */
package com.bralatix;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import com.bralatix.util.BaseItem;
import com.bralatix.util.BoardCollection;
import com.bralatix.util.CookieWatcher;
import com.bralatix.util.InterAppCommManager;
import com.bralatix.util.NotificationCenter;
import com.bralatix.util.RectUtil;
import com.bralatix.util.SettingUtil;
import com.bralatix.util.UriUtil;
import com.bralatix.util.ViewUtils;
import com.velbevan.mcalendarglb.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BralatixNotificationTest {

	public static class Observer {
		final List<Object> got = new ArrayList<>();

		@NotificationCenter.NotificationHandler
		public void onNote(Object userInfo) {
			got.add(userInfo);
		}

		/**
		 * Registered by name for "u" but not annotated. The test expects sends to "u" to be
		 * dropped, so only annotated methods are called.
		 */
		public void unmarked(Object userInfo) {
			got.add("unmarked");
		}
	}

	public static class Leaver extends Observer {
		@NotificationCenter.NotificationHandler
		public void onNote(Object userInfo) {
			super.onNote(userInfo);
			NotificationCenter.instance().removeObserver("leave", this);
		}
	}

	static class Item extends BaseItem {
		final long parent;

		Item(long sequence, long parent) {
			_sequence = sequence;
			this.parent = parent;
		}

		@Override
		public long getParentSequence() {
			return parent;
		}

		@Override
		public boolean hasParent() {
			return parent != 0;
		}
	}

	static List<Long> sequences(List<BaseItem> items) {
		List<Long> out = new ArrayList<>();
		for (BaseItem i : items)
			out.add(i.getSequence());
		return out;
	}

	@Test
	public void observersCollectionsAndHelpersWork() throws Exception {
		// NotificationCenter: send at once, post and postDelayed on the main thread, weak observers.
		NotificationCenter center = NotificationCenter.instance();
		Observer ob = new Observer();
		center.addObserver("n", ob, "onNote");
		center.addObserver("u", ob, "unmarked");
		center.send("n", "now");
		center.send("u", "x");
		assertEquals(Arrays.asList("now"), ob.got);
		center.post("n", "posted");
		// postDelayed needs the main looper's clock to advance 1000 ms, so idle alone delivers
		// only the posted note.
		center.postDelayed("n", "later", 1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("now", "posted"), ob.got);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(Arrays.asList("now", "posted", "later"), ob.got);
		// The new Observer is reachable only through this weak reference. assertNull below shows
		// that the center keeps no strong reference to it, and the later send to "n" must skip the
		// collected observer.
		WeakReference<Observer> gone = new WeakReference<>(new Observer());
		center.addObserver("n", gone.get(), "onNote");
		// Up to 20 GC calls, because a single call does not guarantee collection.
		for (int i = 0; i < 20 && gone.get() != null; i++)
			System.gc();
		assertNull(gone.get());
		center.send("n", "again");
		// removeObserver without a name drops ob from every notification, so "removed" never
		// reaches it.
		center.removeObserver(ob);
		center.send("n", "removed");
		assertEquals(Arrays.asList("now", "posted", "later", "again"), ob.got);
		Observer leaver = new Leaver(), stays = new Observer();
		center.addObserver("leave", leaver, "onNote");
		center.addObserver("leave", stays, "onNote");
		center.send("leave", "x"); // the first handler removes itself; the next one still hears it
		assertEquals(Arrays.asList("x"), leaver.got);
		assertEquals(Arrays.asList("x"), stays.got);

		// BoardCollection: a forest by sequence, children after their parent.
		BoardCollection board = new BoardCollection();
		// Item 5's parent 9 is never added, and traverse leaves 5 out of the result.
		for (Item i : new Item[] { new Item(1, 0), new Item(2, 0), new Item(3, 1), new Item(4, 3), new Item(5, 9) })
			board.add(i, false);
		// true puts 6 ahead of the earlier roots 1 and 2, while the false adds kept 1 before 2.
		board.add(new Item(6, 0), true);
		assertEquals(Arrays.asList(6L, 1L, 3L, 4L, 2L), sequences(board.traverse()));
		assertEquals(1, board.getMinSequence());
		assertEquals(6, board.getMaxSequence());
		// Removing 3 also drops its child 4, which leaves 6, 1, 2.
		board.remove(3);
		assertEquals(Arrays.asList(6L, 1L, 2L), sequences(board.traverseSort()));

		// InterAppCommManager, UriUtil, RectUtil, SettingUtil
		Object shared = new Object();
		InterAppCommManager.instance().put("k", shared);
		// pop returns the value and removes it, so get then finds nothing.
		assertEquals(shared, InterAppCommManager.instance().pop("k"));
		assertNull(InterAppCommManager.instance().get("k"));
		Uri uri = Uri.parse("http://h/i?params=a_b__c&x=1");
		// Splits on _, and the empty piece between the two underscores is dropped, giving a, b, c.
		assertArrayEquals(new String[] { "a", "b", "c" }, UriUtil.getQueryParams(uri, "params", "_"));
		assertEquals("1", UriUtil.patchQueryParams(uri).get("x"));
		// Worked example: the 40x20 rect placed in 100x100 at x fraction 0.5 and y fraction 1 gets
		// left (100 - 40) * 0.5 = 30 and top (100 - 20) * 1 = 80. bottomRect gives the same
		// bottom-centred rect.
		assertEquals(new Rect(30, 80, 70, 100), RectUtil.translationRect(new Rect(0, 0, 100, 100), new Rect(0, 0, 40, 20), 0.5, 1));
		assertEquals(new Rect(30, 80, 70, 100), RectUtil.bottomRect(new Rect(0, 0, 100, 100), new Rect(0, 0, 40, 20)));
		// Grows by 2 on the left and right and by 1 on the top and bottom.
		assertEquals(new Rect(-2, -1, 12, 11), RectUtil.inflateRect(new Rect(0, 0, 10, 10), 2, 1));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SettingUtil.setLong(activity, "l", 5);
		SettingUtil.setString(activity, "s", "v");
		assertEquals(5, SettingUtil.getLong(activity, "l"));
		assertEquals("v", SettingUtil.getString(activity, "s"));
		// The key was never set, so the given default 1.5 comes back.
		assertEquals(1.5f, SettingUtil.getFloat(activity, "f", 1.5f), 0);

		// ViewUtils.hitTest in the parent's coordinates, through a middle view and a translation.
		FrameLayout parent = new FrameLayout(activity);
		FrameLayout middle = new FrameLayout(activity);
		View v = new View(activity);
		parent.addView(middle);
		middle.addView(v);
		middle.layout(100, 100, 300, 300);
		v.layout(10, 10, 30, 30);
		v.setTranslationX(5);
		assertTrue(ViewUtils.hitTest(v, 20, 20));
		// In parent coordinates v spans x 115 to 135 (100 + 10, plus the translation of 5) and y
		// 110 to 130. So (125, 115) hits, and (200, 200) misses.
		assertTrue(ViewUtils.hitTest(parent, v, 125, 115));
		assertFalse(ViewUtils.hitTest(parent, v, 200, 200));

		// CookieWatcher: a change of the watched cookie is posted with its value.
		Observer cookies = new Observer();
		center.addObserver(CookieWatcher.NOTIFICATION_COOKIE_CHANGED, cookies, "onNote");
		// Host and key choose the watched cookie. Setting uid for that host must deliver
		// NOTIFICATION_COOKIE_CHANGED with a map whose "value" entry is u42. The test waits for it
		// rather than expecting it at once.
		CookieWatcher.instance().setHost("watch.example");
		CookieWatcher.instance().setKey("uid");
		CookieManager.getInstance().setCookie("watch.example", "uid=u42");
		assertTrue(Host.waitFor(() -> !cookies.got.isEmpty(), 5000));
		assertEquals("u42", ((Map<?, ?>) cookies.got.get(0)).get("value"));
	}
}
