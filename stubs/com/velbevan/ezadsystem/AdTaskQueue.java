// Stand-in for the EzAdSystem ad SDK's AdTaskQueue (not the original code): pending tasks by key.
// Popping a task removes it and runs its block, if it has one.
package com.velbevan.ezadsystem;

import java.util.HashMap;
import java.util.Map;

class AdTaskQueue {
	interface Block {
		boolean callback(Task task);
	}

	static class Task {
		final String key;
		final Object userInfo;
		final Block block;

		Task(String key, Object userInfo, Block block) {
			this.key = key;
			this.userInfo = userInfo;
			this.block = block;
		}
	}

	private static AdTaskQueue instance;

	private final Map<String, Task> tasks = new HashMap<String, Task>();

	static synchronized AdTaskQueue instance() {
		if (instance == null)
			instance = new AdTaskQueue();
		return instance;
	}

	synchronized void pushTask(Task task) {
		tasks.put(task.key, task);
	}

	/**
	 * Removes the task under key and runs its block. Returns the task, or null if none was queued.
	 */
	Task popTask(String key) {
		Task task;
		synchronized (this) {
			task = tasks.remove(key);
		}
		if (task != null && task.block != null)
			task.block.callback(task);
		return task;
	}
}
