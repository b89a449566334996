/*
 * Process-wide registry that passes objects between components by string key through one shared
 * instance. Values are held weakly, so get() returns null once an object is collected, and it also
 * returns null for an unknown key because the lookup's exception is caught. pop() is get()
 * followed by remove().
 */
package com.bralatix.util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class InterAppCommManager {
	private static final InterAppCommManager _manager = new InterAppCommManager();
	private Map<String, WeakReference<Object>> _objs = new HashMap<String, WeakReference<Object>>();

	public static InterAppCommManager instance() {
		return _manager;
	}

	public void put(String key, Object obj) {
		// An existing key is overwritten.
		_objs.put(key, new WeakReference<Object>(obj));
	}

	public Object get(String key) {
		Object o = null;
		try {
			o = _objs.get(key).get();
		} catch (Exception e) {
		}
		return o;
	}

	public void remove(String key) {
		_objs.remove(key);
	}

	public Object pop(String key) {
		Object obj = this.get(key); 
		this.remove(key);
		return obj;
	}

	public void clear() {
		_objs.clear();
	}
}
