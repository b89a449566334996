/*
 * Downloads text through AsyncDownloader and parses it into a JSONObject in preProcess, on the
 * worker thread before onResult, so getRootObject and getObject are ready inside the callback.
 * getObject walks slash-separated paths through that tree.
 */
package com.evvevia.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncJsonParser extends AsyncDownloader {

	private JSONObject _json;
	
	public AsyncJsonParser(String identifier, Context context, String urlString, AsyncDownloaderDelegate delegate, Object userData) {
		super(identifier, context, urlString, delegate, userData);
		// TEXT skips the image cache and Content-Type detection.
		setContentType(ContentType.TEXT);
	}

	public JSONObject getRootObject() {
		return _json;
	}
	
	/**
	 * "items/0/title" reads key items, index 0, then key title; a missing key stops the walk and
	 * returns the last object reached, while a wrong cast is caught below and gives null.
	 */
	public Object getObject(String pathSep) {
		try {
			if(pathSep.equalsIgnoreCase("/")) {
				return getRootObject();
			}

			String[] arr = pathSep.split("/");

			Object obj = _json;
			for(String d : arr) {				
				if(obj == null)
					break;

				try {
					// numeric parts index arrays, others name object keys
					try {
						int index = Integer.parseInt(d);
						obj = ((JSONArray) obj).get(index);
					}
					catch(NumberFormatException e) {
						obj = ((JSONObject)obj).get(d);
					}
				}
				catch(JSONException e) {
					break;
				}
			}

			return obj;
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// overriding members
	@Override
	protected void preProcess() {
		super.preProcess();
		
		if(isText()) {
			final String text = getText();

			try {
				try {
					_json = new JSONObject(text);
				}
				catch(JSONException e) {
					e.printStackTrace();

					try {
						// Retries with braces, so a body like "a":1 parses as {"a":1}; if both
						// fail, _json stays null.
						_json = new JSONObject("{" + text + "}");
					}
					catch(JSONException e2) {
						e2.printStackTrace();
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}			
		}
	}
}
