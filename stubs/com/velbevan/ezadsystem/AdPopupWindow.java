// Stand-in for the EzAdSystem ad SDK's AdPopupWindow (not the original code).
package com.velbevan.ezadsystem;

import android.view.View;
import android.widget.PopupWindow;

class AdPopupWindow extends PopupWindow {

	/**
	 * Hides the content and closes the window if it is still showing.
	 */
	void hideAndDismiss() {
		View content = getContentView();
		if (content != null)
			content.setVisibility(View.GONE);
		if (isShowing())
			dismiss();
	}
}
