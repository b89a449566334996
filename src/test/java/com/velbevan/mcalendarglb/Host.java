package com.velbevan.mcalendarglb;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric the way the launcher does. Robolectric's SDK 35 host refuses
 * embedded activities (ActivityGroup) through the SDK-sandbox flag, so that flag is turned off first.
 */
public class Host {

	public static void allowEmbeddedActivities() {
		com.android.sdksandbox.flags.FakeFeatureFlagsImpl flags = new com.android.sdksandbox.flags.FakeFeatureFlagsImpl(
				ReflectionHelpers.getStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS"));
		flags.setFlag("com.android.sdksandbox.flags.sandbox_activity_sdk_based_context", false);
		ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", flags);
	}

	/** MainActivity from the launcher intent, resumed, with the 1-second splash gone. */
	public static ActivityController<MainActivity> start() {
		allowEmbeddedActivities();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.velbevan.mcalendarglb", MainActivity.class.getName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		wait(1200);
		return controller;
	}

	/** Lets real time pass, then runs what reached the main thread meanwhile. */
	public static void wait(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
