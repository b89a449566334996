/*
 * Closes an ad popup when run as a task. The dismiss listener is detached first, because
 * PopupDismissListener does this same cleanup. Then the popup is hidden and cleared from the
 * controller, and a queueable item's task is popped.
 */
package com.velbevan.ezadsystem;

class PopupDismissTask implements Runnable {
	
	final AdController		owner;
	private final AdPopupWindow	popupWindow;
	private final AdItem				item;
	
	PopupDismissTask(AdController controller, AdPopupWindow popupWindow, AdItem item)
	{
		owner = controller;
		this.popupWindow = popupWindow;
		this.item = item;
	}
	
	@Override
	public void run() {
		popupWindow.setOnDismissListener(null);
		popupWindow.hideAndDismiss();
		owner.clearPopupWindow(popupWindow);
		if (item.isQueueableCmd())
			AdTaskQueue.instance().popTask(item.task_key);
	}
};
