package com.syratec.core.task.spec.client;

import com.syratec.core.task.spec.server.impl.TaskContext;

/**
 * Lifecycle callbacks driven by the framework: init first, then start once, then stop once. Unless
 * overridden, checkStatus returns true, so the task keeps running.
 */
public interface ITask {

	/**
	 * To initialize the task
	 * @param context
	 */
	public void init(TaskContext context);
	
	/**
	 * This function should be called only once when the task deemed to be active
	 */
	public void start(TaskContext context);
	
	/**
	 * This function gets invoked by the framework when the task throws an exception
	 */
	public void onError(TaskContext context, Throwable e);
	
	/**
	 * This function should be called only once, when the task is stopped
	 */
	public void stop(TaskContext context);

    /**
     * To check task status, if true continue to execute otherwise stop task
     */
    default boolean checkStatus(TaskContext context) {return true;}

}
