/*
 * Tests several widgets: the home screen's title bar, SearchView's three ways of delivering a
 * query, and XListView's progress bar, Intro, Indicator and the close guide. searches is static
 * because SearchActivity is created by Robolectric and cannot reach the test instance. clear()
 * empties it and removes the observer after each test.
 */
package com.evvevia.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;

import com.evvevia.util.CloseGuide;
import com.evvevia.util.Indicator;
import com.evvevia.util.SingletonCloseGuide;
import com.evvevia.util.NotificationCenter;
import com.velbevan.mcalendarglb.HomeActivity;
import com.velbevan.mcalendarglb.Host;
import com.velbevan.mcalendarglb.MainActivity;
import com.velbevan.mcalendarglb.MensListActivity;
import com.velbevan.mcalendarglb.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * Holds one entry per delivered search in delivery order, which the search test compares as a
	 * whole.
	 */
	static final List<String> searches = new ArrayList<>();

	public static class SearchActivity extends Activity {
		/**
		 * SearchView finds this method on the activity that hosts it, given the sender and the
		 * query text.
		 */
		public void onSearchQuery(Object sender, String query) {
			searches.add("method " + query);
		}
	}

	public void onSearchNotification(Object userInfo) {
		// Only whether the notification's text is "n" is recorded, so the expected string does not
		// depend on its other fields.
		searches.add("notification " + userInfo.toString().contains("text=n"));
	}

	@After
	public void clear() {
		searches.clear();
		NotificationCenter.instance().removeObserver(this);
	}

	@Test
	public void titleBarOfTheHomeScreenCallsItsHandlerByName() {
		MainActivity main = Host.start().get();
		HomeActivity home = (HomeActivity) main.getLocalActivityManager().getActivity("home");
		TitleBar bar = home.findViewById(R.id.titleBarHome);
		assertEquals(View.VISIBLE, bar.getLeftButton().getVisibility());

		// The left button of the home title bar starts MensListActivity.
		bar.getLeftButton().performClick();
		assertEquals(MensListActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchViewSearchesByMethodListenerOrNotification() {
		Activity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		SearchView byMethod = (SearchView) LayoutInflater.from(activity).inflate(R.layout.search_view, null);
		// With no hint given, the hint is the application name.
		assertEquals(activity.getString(R.string.app_name), byMethod._editText.getHint().toString());
		// A click with empty text delivers nothing.
		byMethod._imageView.performClick();
		assertTrue(searches.isEmpty());
		byMethod.setText("m");
		// Both the button click and the search action call the activity method, which gives two
		// "method m" entries.
		byMethod._imageView.performClick();
		byMethod._editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

		SearchView other = new SearchView(activity);
		// A listener set on the view receives the query instead of the activity method, giving one
		// "listener l".
		other.SetOnSearchListener((sender, query) -> searches.add("listener " + query));
		other.setText("l");
		other._imageView.performClick();

		NotificationCenter.instance().addObserver("SearchNotification", this, "onSearchNotification");
		// With no listener set, the query goes out as "SearchNotification"; Host.wait(0) runs
		// before the final check.
		SearchView plain = new SearchView(activity);
		plain.setText("n");
		plain._editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.wait(0);
		assertEquals("[method m, method m, listener l, notification true]", searches.toString());
	}

	@Test
	public void progressIntroIndicatorAndCloseGuide() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XListView list = new XListView(activity, Robolectric.buildAttributeSet().build());
		ProgressBar progress = list._progStatus;
		list.startProgress();
		assertEquals(View.VISIBLE, progress.getVisibility());
		list.stopProgress();
		assertEquals(View.GONE, progress.getVisibility());

		// The intro image is shown at once and removed after 100 ms, which the 300 ms wait covers;
		// its field is then cleared.
		Intro intro = new Intro(activity, R.drawable.icon, 100);
		assertNotNull(intro._intro.getParent());
		Host.wait(300);
		assertNull(intro._intro);

		ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
		Indicator indicator = new Indicator(activity);
		// Creating an Indicator adds a ProgressBar as the newest window view, and hide removes
		// exactly one view.
		assertTrue(windows.getViews().get(windows.getViews().size() - 1) instanceof ProgressBar);
		int shown = windows.getViews().size();
		indicator.hide();
		assertEquals(shown - 1, windows.getViews().size());

		SingletonCloseGuide guide = SingletonCloseGuide.instance();
		guide.setCloseGuide(new CloseGuide(activity));
		// A first exit attempt only shows a toast and marks the try; after 3.3 seconds the mark
		// has been cleared.
		guide.tryExit();
		assertTrue(guide.didTryExit());
		assertNotNull(ShadowToast.getTextOfLatestToast());
		Host.wait(3300);
		assertFalse(guide.didTryExit());
	}
}
