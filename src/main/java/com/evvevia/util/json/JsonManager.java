/*
 * Downloads a JSON document in the background and turns its top-level keys into lists of BaseItem,
 * sorted collections or raw values, all held by key. Only one load runs at a time. request()
 * starts a "refresh" and requestMore() an appended page; each records the delegate and clears the
 * loading flag on completion. onResult clears the stores for a refresh, then parses the object at
 * the delegate's path. It uses the item counts from before and after a "more" load to either
 * advance the page or mark the end. The delegate decides per key whether to sort and how to build
 * each item, and finally hears the result.
 */
package com.evvevia.util.json;

import android.content.Context;

import com.evvevia.util.AsyncDownloader;
import com.evvevia.util.AsyncJsonParser;
import com.evvevia.util.BaseItem;
import com.evvevia.util.BoardCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonManager implements AsyncDownloader.AsyncDownloaderDelegate {

	/**
	 * Holds, for keys the delegate sorts, the collection that keeps the items. Its sorted
	 * traversal is copied into _items under the same key.
	 */
	Map<String, BoardCollection> _collections = new HashMap<String, BoardCollection>();
	/**
	 * Values are ArrayList<BaseItem>, JSONObject or String depending on the JSON type of each key.
	 */
	Map<String, Object> _items = new HashMap<String, Object>();
	
	JsonManagerDelegate _delegate;
	
	/**
	 * Guards both request paths so that a second call made while a download is running returns
	 * false.
	 */
	boolean _loading = false;
	boolean _noMoreData = false;
	int _countOfLoad = 0;
	boolean _hasData = false;
	int _page = 1;
	
	
	public interface JsonManagerDelegate {
		boolean shouldSort(String key);
		Object getItem(String key, JSONObject jo);
		void onDataReceived(boolean result, String errorMessage);
		void onPreProcessData(JSONObject jo);
		String getPath();
	}
	
	/**
	 * Returns null for keys that were never sorted.
	 */
	public BoardCollection getCollection(String key) {
		
		return _collections.get(key);
	}

	/**
	 * Returns null for an absent key. A value that is not a list also yields null, because the
	 * cast exception is caught.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<BaseItem> getItems(String key) {
		ArrayList<BaseItem> items = null;
		
		try {
			items = (ArrayList<BaseItem>) _items.get(key);
		} catch (Exception e) {
		}
		
		return items;
	}

	public Object getObject(String key) {
		return _items.get(key);
	}
	
	/**
	 * The key names the parser, and the "refresh" tag passed as user data is what onResult checks
	 * to clear old data. A new delegate replaces the previous one.
	 */
	public boolean request(Context context, String key, String url, JsonManagerDelegate delegate) {
		
		boolean success = false;
		

		if(_loading == false) {
			_delegate = delegate;

			_loading = true;
			_hasData = false;

			AsyncJsonParser json = new AsyncJsonParser(key, context, url, this, "refresh");
			json.start();
			
			success = true;
		}
		
		return success;			
	}
	
	public boolean requestMore(Context context, String key, String url, JsonManagerDelegate delegate) {
		
		boolean success = false;
		
		if(endOfData() == false) {
			if(_loading == false) {
				_delegate = delegate;

				_loading = true;
				_hasData = false;
				
				AsyncJsonParser json = new AsyncJsonParser(key, context, url, this, "more");
				json.start();
				success = true;
			}
		}
		
		return success;
	}
	
	/**
	 * Counts only list values, so JSONObject and String entries never affect the end-of-data test.
	 */
	public int countOfData() {
		int count = 0;
		
		for(Object obj : _items.values()) {
			if(obj instanceof ArrayList<?>) {
				count += ((ArrayList<?>)obj).size();
			}
		}
		
		return count;
	}
	
	public boolean endOfData() {
		return _noMoreData;
	}	
	
	public int getCurrentPage() {
		return _page;
	}
	
	protected String getPath() {
		return _delegate != null ? _delegate.getPath():"/";
	}
	
	/**
	 * Always returns true, even when parsing throws. A failure while handling one key is printed
	 * and skips the rest of that key's work, and the loop moves on to the next key.
	 */
	@SuppressWarnings("unchecked")
	private boolean processJson(JSONObject jo) {
		try {

			Iterator<String> keys = jo.keys();

			while(keys.hasNext()) {
				try {
					
					String key = keys.next();

					boolean shouldSort = _delegate.shouldSort(key);		
					Object val = null;
					
					// try array first, then object, then any plain value
					try {
						val = jo.getJSONArray(key);
						
					} catch (Exception e2) {
						try {
							val = jo.getJSONObject(key);
						} catch (Exception e3) {
							val = jo.get(key);
						}
					} 
					
					try {

						if(val instanceof JSONArray) {
							
							JSONArray ja = (JSONArray)val;
							
							// Unsorted arrays are appended to any list already stored under the
							// key, which is how a "more" page extends the previous one.
							if(shouldSort == false) {
	
								ArrayList<BaseItem> items = (ArrayList<BaseItem>) _items.get(key);
								
								if(items == null) {
									items = new ArrayList<BaseItem>();
								}
	
								for(int i=0; i<ja.length(); i++) {
									
									BaseItem boardItem = null;
									
									Object jsonObject = ja.get(i);
									
									// Array elements that are not JSON objects, or that the
									// delegate maps to null, are dropped.
									if(jsonObject != null && jsonObject instanceof JSONObject) {
										boardItem = (BaseItem) _delegate.getItem(key, (JSONObject)jsonObject);
									}
									
									if(boardItem != null)
										items.add(boardItem);
								}
								
								_items.put(key, items);
	
							} else {
	
								// A sorted key adds items to its existing collection without
								// resorting each time. It then replaces the stored list with one
								// sorted traversal of the whole collection.
								BoardCollection myCollection = _collections.get(key);
								
								if(myCollection == null) {
									myCollection = new BoardCollection();
								}
	
								for(int i=0; i<ja.length(); i++) {
									
									BaseItem obj = null;							
									
									Object jsonObject = ja.get(i);
									
									if(jsonObject != null && jsonObject instanceof JSONObject) {
										obj = (BaseItem) _delegate.getItem(key, (JSONObject)jsonObject);
									}
	
									if(obj != null)
										myCollection.add(obj, false);
								}
	
								_collections.put(key, myCollection);
								ArrayList<BaseItem> items = myCollection.traverseSort();
								_items.put(key, items);
							}
						} else if(val instanceof JSONObject) {
							// JSON numbers and booleans fall through these branches and are not
							// stored.
							_items.put(key, val);
						} else if(val instanceof String) {
							_items.put(key, val);
						}
						
					} catch (Exception e) {
						try {
							e.printStackTrace();
							
						} catch (Exception e2) {
							
						}
					}
					
				} catch (Exception e) {
					try {
						e.printStackTrace();
						
					} catch (Exception e2) {
						
					}
				}
			}
		
			return true;
			
		} catch (Exception e) {
			
			try {
				e.printStackTrace();				
			} catch (Exception e2) {
				
			}
			
			return true;
		}		
	}

	/**
	 * Replaces both stores but leaves the page, the end flag and the loading flag unchanged.
	 */
	public void resetData() {
		_collections = new HashMap<String, BoardCollection>();
		_items = new HashMap<String, Object>();
	}
	
	@Override
	public void onResult(AsyncDownloader downloader, boolean isOK) {

		boolean result = isOK;

		String message = downloader.getErrorMessage();
		
		AsyncJsonParser json = (AsyncJsonParser)downloader;

		// The loading flag is cleared first, on success and failure alike, so a new request can
		// start even if parsing later throws.
		_countOfLoad++;
		_loading = false;
		
		// Taken before a refresh clears the stores, but used only for "more" loads.
		int countOfData = countOfData();

		if(isOK) {	
			boolean bRefresh = true;

			String userData = (String) json.getUserData();

			if("refresh".equalsIgnoreCase(userData)) {

				_collections.clear();
				_items.clear();

				bRefresh = true;
				_noMoreData = false;
				_page = 1;

			} else if("more".equalsIgnoreCase(userData)) {

				bRefresh = false;
			}

	        // A missing object at the delegate's path makes the result false while keeping the
	        // stores already cleared by a refresh.
	        JSONObject jo = (JSONObject) json.getObject(getPath());

	        if(jo == null)
	        	result = false;
	        else {
	        	_delegate.onPreProcessData(jo);
		        result = processJson(jo);
	        }

			int newCount = countOfData();

			// a "more" request that added nothing marks the end of the data
			if(bRefresh == false) {
				// Example: 20 items before and 40 after moves the page from 1 to 2, while 40
				// before and 40 after sets the end flag. A failed parse that adds nothing also
				// ends the data.
				if(countOfData >= 0 && countOfData == newCount) {
					_noMoreData = true;
				} else {
					_page++;
				}
			}

			if(newCount > 0)
				_hasData = true;
			else
				_hasData = false;
		}

		// Called on every outcome with the downloader's error message. On a failed download the
		// stores, page and end flag stay as they were.
		_delegate.onDataReceived(result, message);
	}
}
