/*
 * Checks that XLocationManager calls its callback once per start: either with the first fix, or
 * with a null location when the timeout passes with no fix. A second start restarts the timeout
 * instead of keeping the first deadline. The shadow LocationManager supplies the fix, and the
 * callback collects locations in heard.
 */
package com.evvevia.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.velbevan.mcalendarglb.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XLocationManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Location> heard = new ArrayList<>();

	@Test
	public void startGivesTheLocationOrTimesOut() {
		LocationManager system = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(system).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		XLocationManager manager = new XLocationManager(context, 300, m -> heard.add(m.getLocation()));
		manager.start();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5);
		fix.setLongitude(127.0);
		// The fix is delivered through the enabled GPS provider before the 300 ms timeout.
		shadowOf(system).simulateLocation(fix);
		Host.wait(0);
		assertEquals(1, heard.size());
		assertEquals(37.5, heard.get(0).getLatitude(), 0);
		manager.stop();

		heard.clear();
		XLocationManager waiting = new XLocationManager(context, 300, m -> heard.add(m.getLocation()));
		waiting.start();
		assertTrue(Host.waitFor(() -> heard.size() == 1, 2000));
		Host.wait(300);
		assertEquals(1, heard.size());
		// No fix arrives this time, so the timeout reports a null location, and the extra 300 ms
		// wait shows it is reported only once.
		assertSame(null, heard.get(0));
	}

	@Test
	public void startAgainWaitsTheWholeNewTimeout() {
		// Starting at 0 and again at 200 with a 600 ms timeout moves the deadline from 600 to 800.
		// At 650 nothing may have arrived, yet the callback must still come.
		XLocationManager manager = new XLocationManager(context, 600, m -> heard.add(m.getLocation()));
		manager.start();
		Host.wait(200);
		manager.start();
		Host.wait(450);
		assertEquals(0, heard.size());
		assertTrue(Host.waitFor(() -> heard.size() == 1, 2000));
	}
}
