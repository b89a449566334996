/*
 * Serializable item with a JSONObject and a sequence number for BoardCollection; by default it has
 * no parent and compares equal to every item.
 */
package com.evvevia.util;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class BaseItem implements Serializable {

	protected long _sequence = 0;
	protected JSONObject _json = null;

	protected void setJsonObject(JSONObject _json) {
		try {
			this._json = _json;
		} catch (Exception ex) {
		}
	}

	public JSONObject getJsonObject() {
		return _json;
	}

	public long getSequence() {
		return _sequence;
	}

	public long getParentSequence() {
		return 0;
	}

	public boolean hasParent() {
		return false;
	}

	public int compare(Object obj) {
		return 0;
	}
}
