/*
 * Tests TabbarHost and SegmentHost with pages embedded under named buttons. Adding the same name
 * twice puts several pages under one button, and nextTab moves between them. The host's options
 * menu comes from the current page's onCreateOptionsMenuCustom, so each page puts its class name
 * in the menu. declarePages registers both page classes with the package manager before every test
 * so the hosts can start them.
 */
package com.evvevia.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.velbevan.mcalendarglb.Host;
import com.velbevan.mcalendarglb.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabHostTest {
	public static class Page extends Activity {
		/**
		 * The first menu item's title is the page's simple class name, which menuOf reads back.
		 */
		public boolean onCreateOptionsMenuCustom(Menu menu) {
			menu.add(getClass().getSimpleName());
			return true;
		}
	}

	public static class OtherPage extends Page {
	}

	public static class Tabs extends TabbarHost {
		@Override
		protected int getLineHeight() {
			// The 4-pixel line is placed between the button bar and the content, as the layout
			// checks show.
			return 4;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addImageButton("a", R.drawable.icon, true, new Intent(this, Page.class));
			// A second "a" entry adds OtherPage as the next page of button "a" instead of a new
			// button.
			addImageButton("a", R.drawable.icon, true, new Intent(this, OtherPage.class));
			addImageButton("b", R.drawable.icon, true, new Intent(this, OtherPage.class));
			setSelect("a");
		}
	}

	public static class Segments extends SegmentHost {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addImageButton("a", R.drawable.icon, true, new Intent(this, Page.class));
			addImageButton("b", R.drawable.icon, true, new Intent(this, OtherPage.class));
			// In this host the second page for "a" is added after "b", so it sits out of order
			// with the first.
			addImageButton("a", R.drawable.icon, true, new Intent(this, OtherPage.class));
			setSelect("a");
		}
	}

	@Before
	public void declarePages() {
		Host.allowEmbeddedActivities();
		// Each page is registered with its class name under the application package so intents
		// naming it resolve.
		for (Class<?> page : new Class<?>[] { Page.class, OtherPage.class }) {
			ActivityInfo info = new ActivityInfo();
			info.packageName = RuntimeEnvironment.getApplication().getPackageName();
			info.name = page.getName();
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
		}
	}

	private static String menuOf(Activity host) {
		RoboMenu menu = new RoboMenu();
		// The host has to accept the menu, otherwise the first item would not exist.
		assertTrue(host.onCreateOptionsMenu(menu));
		return menu.getItem(0).getTitle().toString();
	}

	@Test
	public void tabbarHostSelectsCyclesBadgesAndForwardsTheMenu() {
		Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
		Host.wait(0);
		assertTrue(tabs.getButton("a").isSelected());
		assertEquals("Page", menuOf(tabs));

		View bar = tabs._mainFrameLayout.getChildAt(0), line = tabs._mainFrameLayout.getChildAt(1);
		// Bar, line and content are stacked with no gaps.
		assertEquals(bar.getBottom(), line.getTop());
		assertEquals(line.getBottom(), tabs._contentViewLayout.getTop());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, ((View) tabs.getButton("a").getParent()).getLayoutParams().height);

		tabs.nextTab("a");
		assertEquals(1, tabs.getActiveTab("a"));
		assertEquals("OtherPage", menuOf(tabs));
		// With two pages under "a", a second nextTab wraps from index 1 back to 0.
		tabs.nextTab("a");
		assertEquals(0, tabs.getActiveTab("a"));
		// Switching pages keeps only one child in the content area.
		assertEquals(1, tabs._contentViewLayout.getChildCount());

		tabs.setBadgeText("b", "3");
		assertEquals(View.VISIBLE, tabs.getBadge("b").getVisibility());
		tabs.setEnable("b", false);
		// A disabled button ignores clicks, so "a" stays selected.
		tabs.getButton("b").performClick();
		assertTrue(tabs.getButton("a").isSelected());
		tabs.setEnable("b", true);
		tabs.getButton("b").performClick();
		assertTrue(tabs.getButton("b").isSelected());
		assertEquals("b", tabs.getLocalActivityManager().getCurrentId());
	}

	@Test
	public void segmentHostSelectsByButtons() {
		Segments segments = Robolectric.buildActivity(Segments.class).setup().get();
		assertEquals("Page", menuOf(segments));
		segments.getButton("b").performClick();
		assertTrue(segments.getButton("b").isSelected());
		assertEquals("OtherPage", menuOf(segments));
		// One child of the content layout is fixed, so the subtraction counts the page views.
		assertEquals(1, segments._contentViewLayout.getChildCount() - 1);
		segments.nextTab("a");
		assertEquals(1, segments.getActiveTab("a"));
		// Moving "a" to its second page still leaves a single page view.
		assertEquals(1, segments._contentViewLayout.getChildCount() - 1);
	}
}
