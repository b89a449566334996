/*
 * Tests the paging of SmartListView and the sorting of JsonGroupAdapter against a loopback server.
 * The server returns one JSON body per page, chosen by the end of the query string: three items
 * for the first request, one item for page=2 and an empty array for page=3. Completion is observed
 * through the "JsonAdapterDataReceived" notification or an overridden onDataReceived, and both
 * append to received. stop() shuts the server down and removes the observer after each test.
 */
package com.evvevia.util.json;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.evvevia.util.BaseItem;
import com.evvevia.util.NotificationCenter;
import com.evvevia.widget.SmartListView;
import com.sun.net.httpserver.HttpServer;
import com.velbevan.mcalendarglb.Host;
import com.velbevan.mcalendarglb.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JsonListTest {
	private HttpServer server;
	private String base;
	private final List<Object> received = new ArrayList<>();

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// getQuery returns null when there is no query, and String.valueOf turns that into
			// "null", which falls through to the first page.
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			String body = query.endsWith("page=2") ? "{\"items\":[{\"seq\":4,\"title\":\"d\"}]}"
					: query.endsWith("page=3") ? "{\"items\":[]}"
					: "{\"items\":[{\"seq\":1,\"title\":\"a\"},{\"seq\":3,\"title\":\"c\"},{\"seq\":2,\"parent\":1,\"title\":\"b\"}]}";
			byte[] bytes = body.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// The URL already has a query, so the page parameter has to be appended after "c=1".
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/list?c=1";
	}

	@After
	public void stop() {
		server.stop(0);
		NotificationCenter.instance().removeObserver(this);
	}

	public void onReceived(Object userInfo) {
		received.add(userInfo);
	}

	@Test
	public void smartListViewLoadsPagesUntilOneAddsNothing() {
		Context context = RuntimeEnvironment.getApplication();
		NotificationCenter.instance().addObserver("JsonAdapterDataReceived", this, "onReceived");
		SmartListView list = (SmartListView) LayoutInflater.from(context).inflate(R.layout.smart_list_view, null);
		list.setDelegate(new SmartListView.SmartListViewDelegate() {
			public String getURL() { return base; }
			public String getKeyForArray() { return "items"; }
			public String getPageParamName() { return "page"; }
			public void onPreProcessData(JSONObject json) { }
			public View getView(View current, JSONObject json) {
				TextView text = new TextView(context);
				text.setText(json.optString("title"));
				return text;
			}
			public View getHeaderView() { return null; }
		});
		ListAdapter adapter = list.getAdapter();
		// The one footer is the "more" row, which is why the counts below subtract one.
		assertEquals(1, list.getFooterViewsCount());

		list.request();
		assertTrue(Host.waitFor(() -> received.size() == 1, 5000));
		assertEquals(3, adapter.getCount() - 1);
		// Index 1 shows "c", so SmartListView keeps the items in the order received.
		assertEquals("c", ((TextView) adapter.getView(1, null, list)).getText().toString());
		// With three items, position 3 is the footer row.
		View more = adapter.getView(3, null, list);
		assertEquals(View.VISIBLE, more.getVisibility());

		// Clicking the footer requests the next page, which here ends with page=2.
		more.performClick();
		assertTrue(Host.waitFor(() -> received.size() == 2, 5000));
		assertEquals(4, adapter.getCount() - 1);
		assertEquals("d", list.getJsonObject(3).optString("title"));

		// The third request gets an empty array; the count stays at 4, the footer hides, and the
		// notification still reports result=true.
		more.performClick();
		assertTrue(Host.waitFor(() -> received.size() == 3, 5000));
		assertEquals(4, adapter.getCount() - 1);
		assertEquals(View.GONE, more.getVisibility());
		assertTrue(received.get(2).toString().contains("result=true"));
	}

	/**
	 * Builds items from JSON as the group adapter's getItem returns them, so sorting can use seq
	 * and parent.
	 */
	static class Post extends BaseItem {
		Post(JSONObject json) {
			setJsonObject(json);
			_sequence = json.optLong("seq");
		}

		@Override
		public long getParentSequence() {
			// optLong returns 0 when "parent" is absent, so items without it report no parent.
			return _json.optLong("parent");
		}

		@Override
		public boolean hasParent() {
			return getParentSequence() > 0;
		}
	}

	@Test
	public void groupAdapterSortsThroughBoardCollectionWhenAsked() {
		Context context = RuntimeEnvironment.getApplication();
		JsonGroupAdapter adapter = new JsonGroupAdapter(context) {
			public String getKey() { return "items"; }
			public String urlForRefresh() { return base; }
			public String urlForMore() { return null; }
			// Returning true for every key turns on sorting, so the order below differs from the
			// order received.
			public boolean shouldSort(String key) { return true; }
			public Object getItem(String key, JSONObject jo) { return new Post(jo); }
			public void onPreProcessData(JSONObject jo) { }
			public int getChildrenCount(int group) { return getItemCount(); }
			public View getGroupView(int group, boolean expanded, View convert, ViewGroup parent) { return null; }
			public View getChildView(int group, int child, boolean last, View convert, ViewGroup parent) { return null; }
			@Override
			public void onDataReceived(boolean result, String errorMessage) {
				super.onDataReceived(result, errorMessage);
				received.add(result);
			}
		};

		assertTrue(adapter.request());
		assertTrue(Host.waitFor(() -> received.size() == 1, 5000));
		assertEquals(3, adapter.getItemCount());
		// seq 2 was sent last but sits at index 1 after sorting.
		assertEquals(2, adapter.getItem(1).getSequence());
		assertEquals(1, adapter.getMinSequence());

		server.stop(0);
		// request still returns true with the server stopped, because the failure only shows up
		// later in onDataReceived.
		assertTrue(adapter.request());
		assertTrue(Host.waitFor(() -> received.size() == 2, 5000));
		assertEquals(false, received.get(1)); // connection refused
	}
}
