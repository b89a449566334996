/*
 * Holds a sequence number, an optional parent sequence and source JSON for BoardCollection. By
 * default the sequence is 0, there is no parent, and compare returns 0, so a stable sort keeps the
 * order.
 */
package com.bralatix.util;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class BaseItem implements Serializable {
	protected long _sequence;
	protected JSONObject _json = null;

	public BaseItem() {
		_sequence = 0;
		_json = null;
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

	protected void setJsonObject(JSONObject json) {
		try {
			_json = json;
		} catch (Exception e) {
		}
	}

	public JSONObject getJsonObject() {
		return _json;
	}
}
