// Stand-in for the EzAdSystem ad SDK's entry point (not the original code). It shows no ads:
// the opt-in, greeting and ad wall requests do nothing, and requestBye just leaves the activity.
package com.velbevan.ezadsystem;

import android.app.Activity;

public class EzAdSystem {
	private static AdController controller;
	private static int bubbleBottomMargin = 0;

	public static void create(Activity activity) {
		controller = new AdController();
	}

	/**
	 * Bottom margin in pixels for ad bubbles; only stored, as no bubble is shown.
	 */
	public static void setBubbleBottomMargin(int px) {
		bubbleBottomMargin = px;
	}

	public static void showOptin(Activity activity) {
	}

	public static void hello(Activity activity) {
	}

	public static void requestWall(Activity activity) {
	}

	/**
	 * The farewell ad is where the app leaves, so with no ad the activity simply finishes.
	 */
	public static void requestBye(Activity activity) {
		activity.finish();
	}

	public static void destroyAllPopup() {
		if (controller != null)
			controller.destroyAllPopup();
	}
}
