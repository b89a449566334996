/*
 * Checks presence tracking against a LiveServer on port 9090: each of five screens, once resumed,
 * adds one entry to the server's entered list with one open connection, and pausing it drops that
 * connection. A LiveClient closed right after opening must leave none. The finally blocks stop the
 * server so the port is freed.
 */
package com.velbevan.mcalendarglb;

import android.app.Activity;

import com.evvevia.util.LiveClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import servers.LiveServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

	@Test
	public void eachScreenEntersLiveServerWhileResumed() throws Exception {
		LiveServer server = new LiveServer(9090);
		try {
			String category = "android.com.velbevan.mcalendarglb";
			int n = 0;
			for (Class<? extends Activity> c : Arrays.asList(MainActivity.class, TalkActivity.class,
					WebViewActivity.class, PtestQuestionActivity.class, PtestResultActivity.class)) {
				// MainActivity starts through Host.start, the others through setup, which runs
				// create, start and resume.
				ActivityController<? extends Activity> screen = c == MainActivity.class ? Host.start() : Robolectric.buildActivity(c).setup();
				n++;
				// Entries accumulate over the loop, so the n-th screen waits, up to 50 × 100 ms,
				// until n entries exist.
				for (int i = 0; i < 50 && server.entered().size() < n; i++)
					Host.wait(100);
				assertEquals(c.getSimpleName(), n, server.entered().size());
				assertEquals(category, server.entered().get(n - 1));
				assertEquals(1, server.connections().size());

				screen.pause();
				for (int i = 0; i < 50 && server.connections().size() > 0; i++)
					Host.wait(100);
				assertEquals(c.getSimpleName(), 0, server.connections().size());
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void closeRightAfterOpeningLeavesNoConnection() throws Exception {
		LiveServer server = new LiveServer(9090);
		try {
			new LiveClient("android.x").close();
			Host.wait(1000);
			assertEquals(0, server.connections().size());
		} finally {
			server.stop();
		}
	}
}
