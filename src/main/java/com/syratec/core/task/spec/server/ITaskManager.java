package com.syratec.core.task.spec.server;

import com.syratec.core.task.spec.server.impl.TaskContext;

/**
 * Responsible to run a task
 * 
 *
 */
public interface ITaskManager {
	
	/**
	 * Register a task context with the task manager
	 */
	public void register(TaskContext taskContext);

	public void unRegister(TaskContext taskContext,boolean sync);
	
	/**
	 * Evict leader for a particular task
	 * @param taskId
	 * @param reason
	 */
	public boolean evictLeaderForTask(String taskId, String reason);

	/**
	 * Refresh a leader for a task. i.e. simply stop and start the task
	 * @param taskId
	 * @return
	 */
	public boolean refreshLeaderTask(String taskId);

	/**
	 * rebalance tasks
	 * @param taskType
	 */
	public void rebalance(String taskType);
	
	/**
	 * The no-argument form takes no task type, unlike rebalance(String).
	 */
	public void rebalance();

	
	/**
	 * BeanManager calls start after the LE client has started, and calls shutdown before the load
	 * balancer and LE client stop.
	 */
	public void start();
	
	public void shutdown();
	
	/**
	 * Takes a domain, not a task type; pairs with disableDomainTasks.
	 */
	public void reEnableDomainTasks(String domain);
	
	public void disableDomainTasks(String domain);
}
