/*
 * Queue callback that casts the task's userInfo to AdReport and reports it. Any exception, a
 * failed cast included, makes it return false; otherwise it returns true.
 */
package com.velbevan.ezadsystem;

class UserInfoBlock implements AdTaskQueue.Block {
	final AdController		owner;

	UserInfoBlock(AdController controller)
	{
		owner = controller;
	}
	
	@Override
	public boolean callback(AdTaskQueue.Task task) {
		boolean bRet = false;
		try {
			AdReport userInfo = (AdReport)task.userInfo;
			owner.report(userInfo);
			bRet = true;
		} catch (Exception e) { }
		return bRet;
	}

}
