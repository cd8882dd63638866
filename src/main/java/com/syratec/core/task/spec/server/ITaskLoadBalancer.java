package com.syratec.core.task.spec.server;

/**
 * Presently supports ability to get maximum task capacity i.e. total number of tasks that can be 
 * run
 */
public interface ITaskLoadBalancer {

	
	/**
	 * Gets the maximum number of tasks worker can run for a task type
	 * @param taskType
	 * @return
	 */
	public int getTaskCapacity(String taskType);
	
	
	/**
	 * The decision is made per task type, alongside getTaskCapacity for the same type.
	 */
	public boolean maintainCurrentCapacity(String taskType);
	
	public void shutdown();
}
