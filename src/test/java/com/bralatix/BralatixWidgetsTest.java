/*
 * Checks how the library's widgets draw and add windows, using real activities and native graphics
 * so pixels can be read back. The first test covers the badge's colour and text size, the progress
 * indicator both inside a RelativeLayout and as a window of its own, and the intro overlay in
 * portrait and in landscape. Window counts come from the shadow window manager through windows.
 * The second test inflates the smart list from XML, checks that the image views drop a load once
 * their URL is cleared, and checks that the rounded view sizes its width from the height and the
 * ratio.
 */
package com.bralatix;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralatix.util.Indicator;
import com.bralatix.widget.AsyncImageView;
import com.bralatix.widget.AsyncRoundedImageView;
import com.bralatix.widget.BadgeView;
import com.bralatix.widget.Intro;
import com.bralatix.widget.SmartListView;
import com.velbevan.mcalendarglb.Host;
import com.velbevan.mcalendarglb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BralatixWidgetsTest {

	/**
	 * Counts the views added to this activity's window manager; callers compare it with a count
	 * taken earlier, so windows already present do not matter.
	 */
	static int windows(Activity activity) {
		return ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews().size();
	}

	@Test
	public void badgeIndicatorAndIntroShow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// BadgeView: a circle in the badge colour under text sized by its length.
		BadgeView badge = new BadgeView(activity);
		badge.setBackgroundColor(Color.BLUE);
		badge.setText("7");
		// The text view is the badge's second child.
		TextView text = (TextView) badge.getChildAt(1);
		assertEquals("7", text.getText().toString());
		// One-character text is sized at 13sp, converted with the same display metrics, so the
		// comparison holds at any density.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, activity.getResources().getDisplayMetrics()), text.getTextSize(), 0.01);
		badge.setText("123");
		// Three characters shrink the text to 9sp.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9, activity.getResources().getDisplayMetrics()), text.getTextSize(), 0.01);
		badge.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		badge.layout(0, 0, 40, 40);
		Bitmap shot = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		badge.draw(new Canvas(shot));
		// On the 40x40 badge, (20, 6) is centred horizontally near the top, inside the circle but
		// clear of the text, so it shows the fill colour.
		assertEquals(Color.BLUE, shot.getPixel(20, 6));
		badge.setBackgroundColor(Color.GREEN);
		// Redrawing into the same bitmap after the colour change must overwrite the old fill.
		badge.draw(new Canvas(shot));
		assertEquals(Color.GREEN, shot.getPixel(20, 6));
		// The corner pixel lies outside the circle and stays fully transparent.
		assertEquals(0, Color.alpha(shot.getPixel(1, 1)));

		// Indicator: over a RelativeLayout parent, or as a window of its own.
		RelativeLayout parent = new RelativeLayout(activity);
		activity.setContentView(parent);
		// Given a parent, show adds one RelativeLayout holding a ProgressBar to it, and hide
		// removes it again.
		Indicator inParent = new Indicator(activity, parent, null);
		inParent.show();
		assertEquals(1, parent.getChildCount());
		assertTrue(((RelativeLayout) parent.getChildAt(0)).getChildAt(0) instanceof ProgressBar);
		inParent.hide();
		assertEquals(0, parent.getChildCount());
		int before = windows(activity);
		// Without a parent, the indicator adds and removes a window of its own, so the window
		// count moves by one.
		Indicator window = new Indicator(activity);
		window.show();
		assertEquals(before + 1, windows(activity));
		window.hide();
		assertEquals(before, windows(activity));

		// Intro: in portrait an image over the screen, portrait locked until it closes.
		Intro intro = new Intro(activity, R.drawable.icon, 100);
		assertEquals(before + 1, windows(activity));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertTrue(Host.waitFor(() -> windows(activity) == before, 3000));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		// In landscape it shows nothing and leaves the orientation alone.
		RuntimeEnvironment.setQualifiers("+land");
		Activity wide = Robolectric.buildActivity(Activity.class).setup().get();
		int wideBefore = windows(wide);
		new Intro(wide, R.drawable.icon, 100);
		assertEquals(wideBefore, windows(wide));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, wide.getRequestedOrientation());
	}

	@Test
	public void smartListFromXmlAndImageViewsKeepTheirCurrentPathAndExactHeight() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Inflating from XML must leave exactly one footer view.
		SmartListView list = (SmartListView) LayoutInflater.from(activity).inflate(R.layout.bralatix_smart_list_view, null);
		assertEquals(1, list.getFooterViewsCount());

		File file = new File(activity.getCacheDir(), "local.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		AsyncImageView plain = new AsyncImageView(activity);
		AsyncRoundedImageView rounded = new AsyncRoundedImageView(activity);
		// Each view starts loading the local file, and its URL is cleared straight away.
		plain.setURL(file.getPath(), 0);
		rounded.setURL(file.getPath(), 0);
		plain.setURL(null, 0);
		rounded.setURL(null, 0);
		// Gives any load that was started time to finish; a result for the cleared URL must not be
		// shown.
		Host.wait(1000);
		assertNull(plain.getDrawable());
		assertNull(rounded.getDrawable());

		// A ratio of 1.5 with an exact height of 200 and no width limit gives a width of 200 × 1.5
		// = 300.
		rounded.setRatio(1.5f);
		rounded.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		assertEquals("300x200", rounded.getMeasuredWidth() + "x" + rounded.getMeasuredHeight());
	}
}
