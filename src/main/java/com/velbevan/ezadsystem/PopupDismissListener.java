/*
 * Reacts to the dismissal of an ad popup. The popup is hidden, the event host's controller clears
 * it, and for a queueable item that item's task is popped from the shared AdTaskQueue.
 */
package com.velbevan.ezadsystem;

import android.widget.PopupWindow;

class PopupDismissListener implements PopupWindow.OnDismissListener {
	final AdEventHost	owner;
	private final AdPopupWindow popupWindow;
	private final AdItem				item;
	
	PopupDismissListener(AdEventHost eventHost, AdPopupWindow popupWindow, AdItem item)
	{
		owner = eventHost;
		this.popupWindow = popupWindow;
		this.item = item;
	}
	
	@Override
	public void onDismiss() {
		popupWindow.hideAndDismiss();
		owner.owner.clearPopupWindow(popupWindow);
		if (item.isQueueableCmd())
			AdTaskQueue.instance().popTask(item.task_key);
	}

};
