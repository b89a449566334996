// Stand-in for the EzAdSystem ad SDK's AdContext (not the original code): the shared log of
// reported item ids.
package com.velbevan.ezadsystem;

import java.util.ArrayList;
import java.util.List;

class AdContext {
	private static AdContext instance;

	private final List<String> itemLog = new ArrayList<String>();

	static synchronized AdContext instance() {
		if (instance == null)
			instance = new AdContext();
		return instance;
	}

	List<String> getItemLog() {
		return itemLog;
	}
}
