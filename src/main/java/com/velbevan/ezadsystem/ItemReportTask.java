/*
 * As a Runnable, reports one ad item through its controller and then records the item's cid in the
 * shared AdContext item log.
 */
package com.velbevan.ezadsystem;

/*package*/ class ItemReportTask implements Runnable {
	
	final AdController		owner;
	private final AdItem	item;
	
	ItemReportTask(AdController controller, AdItem item)
	{
		this.owner = controller;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.itemReport(item);
		AdContext.instance().getItemLog().add(item.cid);
	}
};
