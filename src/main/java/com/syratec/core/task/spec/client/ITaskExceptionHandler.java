package com.syratec.core.task.spec.client;

import com.syratec.core.task.spec.server.impl.TaskContext;

/**
 * The implementers of this interface definition will need to handle other exceptions thrown by task interface methods
 */
public interface ITaskExceptionHandler {
	/**
	 * e is typed Throwable, so Errors can arrive here as well as exceptions.
	 */
	public void onError(TaskContext context, Throwable e);
}
