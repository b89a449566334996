// Stand-in for the EzAdSystem ad SDK's AdController (not the original code). It keeps the open
// ad popups and logs reports instead of sending them to an ad server.
package com.velbevan.ezadsystem;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class AdController {
	static final String LOG_TAG = "EzAdSystem";

	private final List<AdPopupWindow> popupWindows = new ArrayList<AdPopupWindow>();

	void addPopupWindow(AdPopupWindow popupWindow) {
		popupWindows.add(popupWindow);
	}

	void clearPopupWindow(AdPopupWindow popupWindow) {
		popupWindows.remove(popupWindow);
	}

	void destroyAllPopup() {
		List<AdPopupWindow> windows = new ArrayList<AdPopupWindow>(popupWindows);
		popupWindows.clear();
		for (AdPopupWindow w : windows) {
			w.setOnDismissListener(null);
			w.hideAndDismiss();
		}
	}

	void itemReport(AdItem item) {
		Log.i(LOG_TAG, "item report: " + item.cid);
	}

	void report(AdReport report) {
		Log.i(LOG_TAG, "report: " + report);
	}
}
