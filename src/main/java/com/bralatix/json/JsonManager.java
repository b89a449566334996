/*
 * Downloads JSON through AsyncJsonParser and merges its fields into per-key stores that adapters
 * read. request and requestMore start only one load at a time and remember the delegate; onResult
 * clears the stores on a refresh, has the delegate preprocess and convert rows, and on a next-page
 * load advances the page or marks end of data. Arrays under sorted keys go through a
 * BoardCollection; other arrays are appended to.
 */
package com.bralatix.json;

import android.content.Context;

import com.bralatix.util.AsyncDownloader;
import com.bralatix.util.AsyncJsonParser;
import com.bralatix.util.BaseItem;
import com.bralatix.util.BoardCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonManager implements AsyncDownloader.AsyncDownloaderDelegate {
	public interface JsonManagerDelegate {
		public String getPath();

		public void onPreProcessData(JSONObject jo);

		public boolean shouldSort(String key);

		public Object getItem(String key, JSONObject jo);

		public void onDataReceived(boolean success, String strError);
	}

	JsonManagerDelegate _delegate;

	/**
	 * _collections keeps the sorted BoardCollection per key; _items holds what readers see: a list
	 * of items, a JSONObject or a String.
	 */
	Map<String, BoardCollection> _collections = new HashMap<String, BoardCollection>();
	Map<String, Object> _items = new HashMap<String, Object>();

	/**
	 * _noMoreData is set only by a next-page load that adds no rows and is cleared by a refresh.
	 */
	boolean _loading = false;
	boolean _noMoreData = false;
	int _countOfLoad = 0;
	boolean _hasData = false;

	public JsonManager() {
	}

	public BoardCollection getCollection(String key) {
		return _collections.get(key);
	}

	/**
	 * Returns null when the key is absent or holds a JSONObject or String, since the cast then
	 * throws and is caught.
	 */
	public ArrayList<BaseItem> getItems(String key) {
		ArrayList<BaseItem> ret = null;
		try {
			ret = (ArrayList<BaseItem>) (_items.get(key));
		} catch (Exception e) {
		}
		return ret;
	}

	public Object getObject(String key) {
		return _items.get(key);
	}

	public boolean request(Context context, String key, String url,
			final JsonManagerDelegate delegate) {
		boolean success = false;
		if (!_loading) {
			_delegate = delegate;
			_loading = true;
			_hasData = false;
			AsyncJsonParser json = new AsyncJsonParser(key, context, url, this,
					"refresh");
			json.start();
			success = true;
		}
		return success;
	}

	public boolean requestMore(Context context, String key, String url,
			final JsonManagerDelegate delegate) {
		boolean success = false;
		if (!endOfData() && !_loading) {
			_delegate = delegate;
			_loading = true;
			_hasData = false;
			AsyncJsonParser json = new AsyncJsonParser(key, context, url, this,
					"more");
			json.start();
			success = true;
		}
		return success;
	}

	/**
	 * Sums list sizes over every key, so a next page counts as new data if any array grew.
	 */
	public int countOfData() {
		int ret = 0;
		Iterator it = _items.values().iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof ArrayList) {
				ArrayList<BaseItem> items = (ArrayList<BaseItem>) obj;
				ret += items.size();
			}
		}
		return ret;
	}

	public boolean endOfData() {
		return _noMoreData;
	}

	int _page = 1;

	public int getCurrentPage() {
		return _page;
	}

	protected String getPath() {
		return _delegate != null ? _delegate.getPath() : "/";
	}

	/**
	 * Each value is tried as an array, then an object, then any value; values other than arrays,
	 * objects and strings are dropped. Non-object elements and rows the delegate turns into null
	 * are skipped, and a failure on one key is logged without stopping the others.
	 */
	private boolean processJson(JSONObject jo) {
		try {
			Iterator<String> keys = jo.keys();
			while (keys.hasNext()) {
				try {
					String key = keys.next();
					boolean sort = _delegate.shouldSort(key);
					Object obj = null;
					try {
						obj = jo.getJSONArray(key);
					} catch (Exception e0) {
					}
					if (obj == null) {
						try {
							obj = jo.getJSONObject(key);
						} catch (Exception e0) {
						}
					}
					if (obj == null) {
						try {
							obj = jo.get(key);
						} catch (Exception e0) {
							e0.printStackTrace();
						}
					}
					if (obj != null) {
						if (obj instanceof JSONArray) {
							JSONArray rows = (JSONArray) obj;
							if (sort) {
								BoardCollection collection = _collections
										.get(key);
								if (collection == null)
									collection = new BoardCollection();
								for (int i = 0; i < rows.length(); i++) {
									Object item = null;
									Object itemObj = rows.get(i);
									if (itemObj != null
											&& itemObj instanceof JSONObject)
										item = _delegate.getItem(key,
												(JSONObject) itemObj);
									if (item != null)
										collection
												.add((BaseItem) item, false);
								}
								// The sorted traversal replaces the list each time, so paged rows
								// are merged and re-sorted rather than appended.
								_collections.put(key, collection);
								_items.put(key, collection.traverseSort());
							} else {
								ArrayList<BaseItem> items = (ArrayList<BaseItem>) _items
										.get(key);
								if (items == null)
									items = new ArrayList<BaseItem>();
								for (int i = 0; i < rows.length(); i++) {
									Object item = null;
									Object itemObj = rows.get(i);
									if (itemObj != null
											&& itemObj instanceof JSONObject)
										item = _delegate.getItem(key,
												(JSONObject) itemObj);
									if (item != null)
										items.add((BaseItem) item);
								}
								_items.put(key, items);
							}
						} else if (obj instanceof JSONObject) {
							try {
								_items.put(key, obj);
							} catch (Exception e0) {
								e0.printStackTrace();
							}
						} else if (obj instanceof String) {
							try {
								_items.put(key, obj);
							} catch (Exception e0) {
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public void resetData() {
		_collections = new HashMap<String, BoardCollection>();
		_items = new HashMap<String, Object>();
	}

	@Override
	public void onResult(AsyncDownloader downloader, boolean success) {
		String error = downloader.getErrorMessage();

		AsyncJsonParser json = (AsyncJsonParser) downloader;
		_countOfLoad++;
		_loading = false;
		// Counted before a refresh clears the stores, so a next-page load is judged by how many
		// rows it added.
		int beforeCount = countOfData();
		if (success) {
			boolean refresh = true;
			String option = (String) (json.getUserData());
			if ("refresh".equalsIgnoreCase(option)) {
				_collections.clear();
				_items.clear();
				_noMoreData = false;
				_page = 1;
				refresh = true;
			} else if ("more".equalsIgnoreCase(option)) {
				refresh = false;
			}
			JSONObject jo = (JSONObject) json.getObject(getPath());
			if (jo == null) {
				success = false;
			} else {
				_delegate.onPreProcessData(jo);
				processJson(jo);
			}
			int afterCount = countOfData();
			if (!refresh) {
				// Example: 20 rows before and 20 after marks end of data; 20 before and 40 after
				// moves the page from 1 to 2.
				if (beforeCount >= 0 && beforeCount == afterCount)
					_noMoreData = true;
				else
					_page++;
			}
			_hasData = afterCount > 0;
		}
		// The delegate is called on failure too, with the downloader's error text.
		_delegate.onDataReceived(success, error);
	}

}
