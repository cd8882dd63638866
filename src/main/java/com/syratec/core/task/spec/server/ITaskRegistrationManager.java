package com.syratec.core.task.spec.server;

import com.syratec.core.task.spec.client.ITaskExceptionHandler;
import com.syratec.core.task.spec.server.impl.TaskConfig;
import com.syratec.core.task.spec.server.impl.TaskData;

import java.util.Collection;
import java.util.Set;

/**
 * BeanManager reads getTagName from this manager inside createDependencies, so an implementation
 * must be ready to answer it before start is called.
 */
public interface ITaskRegistrationManager {

	/**
	 * Register a new task. 
	 * @param taskConfig
	 */
	public void register(TaskConfig taskConfig);

	/**
	 * register a new task and task data
	 * @param taskConfig
	 * @param taskData
	 */
	public void register(TaskConfig taskConfig,Set<TaskData> taskData);
	
	public void registerTaskData(String taskType,Set<TaskData> taskData);

	public Collection<TaskData> getTaskData(String taskType);

	public TaskConfig getTaskConfig(String taskType);

	/**
	 * The two-argument form names the task data to remove; the single-argument form names only the
	 * task type.
	 */
	public void unRegister(String taskType,Set<TaskData> taskData);

	public void unRegister(String taskType);

	public void registerExceptionHandler(ITaskExceptionHandler taskExceptionHandler);
	
	/**
	 * Starts the registration manager
	 */
	public void start();

	/**
	 * Update active instances for task type
	 * @param taskType
	 * @param activeInstances
	 */
	public void updateActiveInstances(String taskType, int activeInstances);

	/**
	 * Tag name of this registration manager
	 * @return
	 */
	public String getTagName();
	
}
