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
		freshProcess();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.velbevan.mcalendarglb", MainActivity.class.getName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		wait(1200);
		return controller;
	}

	/** Idles the main looper until the condition holds (work on other threads included), at most maxMillis. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition, int maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			wait(20);
		}
	}

	/**
	 * Tests share one JVM, so the app's singletons outlive a test: the language table and the
	 * adapter's stores (still open on the previous test's files) are made again as in a new process.
	 */
	public static void freshProcess() {
		ReflectionHelpers.setStaticField(com.velbevan.mcalendarglb.localization.ResTable.class, "_instance", null);
		com.velbevan.mcalendarglb.localization.ResTable.instance();
		com.velbevan.mcalendarglb.data.CalendarAdapter adapter = com.velbevan.mcalendarglb.data.CalendarAdapter.instance();
		for (String store : new String[] { "_periodsData", "_eventData" }) {
			android.database.sqlite.SQLiteOpenHelper db = ReflectionHelpers.getField(adapter, store);
			if (db != null)
				db.close();
			ReflectionHelpers.setField(adapter, store, null);
		}
		adapter.load();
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
