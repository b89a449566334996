/*
 * Downloads text through AsyncDownloader and, after a successful fetch, parses it into a
 * JSONObject on the worker thread; getObject then walks that object by slash-separated paths.
 */
package com.bralatix.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncJsonParser extends AsyncDownloader {
	private JSONObject _json;

	public AsyncJsonParser(String identifier, Context context, String urlString, AsyncDownloaderDelegate delegate,
			Object userData) {
		super(identifier, context, urlString, delegate, userData);
		setContentType(ContentType.TEXT);
	}

	public JSONObject getRootObject() {
		return _json;
	}

	/**
	 * Numeric segments index arrays and other segments name keys, so items/0/name reads items,
	 * then element 0, then name. A missing key or index stops the walk at the value reached so
	 * far, and a type mismatch returns null.
	 */
	public Object getObject(String path) {
		Object obj = null;
		try {
			if (path.equalsIgnoreCase("/")) {
				obj = getRootObject();
			} else {
				String[] ss = path.split("/");
				obj = _json;
				for (String key : ss) {
					if (obj == null)
						break;
					try {
						try {
							int idx = Integer.parseInt(key);
							JSONArray o = (JSONArray) obj;
							obj = o.get(idx);
						} catch (NumberFormatException e) {
							JSONObject o = (JSONObject) obj;
							obj = o.get(key);
						}
					} catch (JSONException e) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}

	@Override
	protected void preProcess() {
		super.preProcess();
		if (isText()) {
			String s = getText();
			try {
				try {
					_json = new JSONObject(s);
				} catch (JSONException e) {
					e.printStackTrace();
					try {
						// Retries with braces around the text so a body of bare members parses; if
						// both attempts fail, _json keeps its previous value.
						_json = new JSONObject("{" + s + "}");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
