/*
 * Checks SmartListView paging and AsyncJsonParser path lookup against a loopback JSON server. The
 * server reads the page parameter at the end of the query. Page 2 gives one item, page 3 an empty
 * items array, and any other query two items, each answer with info.total 3. The delegate gives
 * the list its URL, page parameter name and array key, and builds a TextView for each row. The
 * settingCellFrame view from setting_cell is the "more" control clicked to load the next page.
 */
package com.bralatix;

import android.app.Activity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.bralatix.json.JsonAdapter;
import com.bralatix.util.AsyncJsonParser;
import com.bralatix.widget.SmartListView;
import com.sun.net.httpserver.HttpServer;
import com.velbevan.mcalendarglb.Host;
import com.velbevan.mcalendarglb.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BralatixJsonTest {
	HttpServer server;

	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}

	@Test
	public void smartListPagesUntilAnEmptyPage() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/list", ex -> {
			String q = ex.getRequestURI().getQuery();
			// A query ending in neither page=2 nor page=3, such as the first request, gets the
			// two-row page.
			String rows = q.endsWith("page=2") ? "{\"n\":\"c\"}" : q.endsWith("page=3") ? "" : "{\"n\":\"a\"},{\"n\":\"b\"}";
			byte[] out = ("{\"items\":[" + rows + "],\"info\":{\"total\":3}}").getBytes("UTF-8");
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(out); }
		});
		server.start();
		final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list?x=1";
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		SmartListView list = new SmartListView(activity, R.layout.setting_cell, 0, new SmartListView.SmartListViewDelegate() {
			public String getURL() { return url; }
			public String getPageParamName() { return "page"; }
			public void onPreProcessData(JSONObject json) { }
			public String getKeyForArray() { return "items"; }
			public View getHeaderView() { return null; }
			public View getView(View view, JSONObject json) {
				TextView t = new TextView(activity);
				t.setText(json.optString("n"));
				return t;
			}
		});
		activity.setContentView(list);
		View more = list.findViewById(R.id.settingCellFrame);

		list.request();
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 3, 5000)); // two rows and the footer
		assertEquals("b", list.getJsonObject(1).optString("n"));
		// The footer stays visible while pages keep returning rows.
		assertEquals(View.VISIBLE, more.getVisibility());

		more.performClick();
		// Page 2 adds one row, making three rows plus the footer.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 4, 5000));
		assertEquals("c", list.getJsonObject(2).optString("n"));

		more.performClick();
		JsonAdapter adapter = (JsonAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The empty page 3 adds no row and marks the end of data, which hides the footer.
		assertTrue(Host.waitFor(() -> adapter.endOfData(), 5000));
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(View.GONE, more.getVisibility());

		// run is called on the test thread. The URL has no page parameter, so this fetches the
		// two-row answer.
		AsyncJsonParser parser = new AsyncJsonParser("p", activity, url, null, null);
		parser.run();
		// Slash paths step into objects by key and into arrays by position: items/1/n is the
		// second row's n, and info/total is the number 3.
		assertEquals("b", parser.getObject("items/1/n"));
		assertEquals(3, parser.getObject("info/total"));
	}
}
