// Stand-in for the EzAdSystem ad SDK's AdItem (not the original code).
package com.velbevan.ezadsystem;

class AdItem {
	/** Ad content id, recorded in the item log once reported. */
	String cid;
	/** Key of the task queue entry this item holds, or null when it holds none. */
	String task_key;

	/**
	 * An item holds a queue entry exactly when it has a task key.
	 */
	boolean isQueueableCmd() {
		return task_key != null && task_key.length() > 0;
	}
}
