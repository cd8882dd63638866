package com.syratec.core.task.spec.server;

import com.syratec.core.task.spec.client.ITaskExceptionHandler;
import com.syratec.core.task.spec.server.impl.TaskConfig;
import com.syratec.core.task.spec.server.impl.TaskContext;
import com.syratec.core.task.spec.server.impl.TaskData;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Source of truth for the configuration of tasks.
 * 
 *
 */
public interface ITaskRegistry {

	/**
	 * add a taskType
	 * @param taskConfig
	 * @return
	 */
	public boolean add(TaskConfig taskConfig);

	/**
	 * update a taskType
	 * @param taskConfig
	 * @return
	 */
	public boolean update(TaskConfig taskConfig);

	/**
	 * mark it for update
	 * @param taskConfig
	 * @return
	 */
	public boolean markForUpdate(TaskConfig taskConfig);

	/**
	 * mark it for delete
	 * @param taskConfig
	 * @return
	 */
	public boolean markForDelete(TaskConfig taskConfig);

	/**
	 * Add task data
	 * @param taskType
	 * @param taskData
	 * @return
	 */
	public boolean add(String taskType,TaskData taskData);

	/**
	 * Update task data
	 * @param taskType
	 * @param taskData
	 * @param override
	 * @return
	 */
	public boolean updateTaskData(String taskType,Set<TaskData> taskData,boolean override);

	/**
	 * Mark for deletion
	 * @param taskType
	 * @param taskData
	 * @return
	 */
	public boolean markForDeletion(String taskType,TaskData taskData);

	/**
	 * Remove a task data
	 * @param taskType
	 * @return
	 */
	public boolean removeTaskData(String taskType);


	/**
	 * Remove a task data
	 * @param taskType
	 * @param taskData
	 * @return
	 */
	public boolean removeTaskData(String taskType,TaskData taskData);

	
	/**
	 * Remove a task context
	 * @param taskContext
	 * @return
	 */
	public boolean removeTaskContext(TaskContext taskContext);
	
	/**
	 * Add a task context
	 * @param taskContext
	 * @return
	 */
	public boolean add(TaskContext taskContext);

	/**
	 * Remove a task config
	 * @param taskType
	 * @return
	 */
	public boolean removeTaskConfig(String taskType);

	/**
	 * Get task context
	 * @param taskType
	 * @return
	 */
	public TaskContext getTaskContext(String taskType);


	/**
	 * Get task config
	 * @param taskType
	 * @return
	 */
	public TaskConfig getTaskConfig(String taskType);


	/**
	 * Get task config that are marked for update
	 * @param taskType
	 * @return
	 */
	public TaskConfig getTaskConfigMarkedForUpdate(String taskType);


	/**
	 * get task config that are marked for delete.
	 * @param taskType
	 * @return
	 */
	public TaskConfig getTaskConfigMarkedForDelete(String taskType);


	/**
	 * get task contexts for a task type
	 * @param taskType
	 * @return
	 */
	public Collection<TaskContext> getTaskContexts(String taskType);

	/**
	 * Get all task types
	 * @return
	 */
	public Collection<String> getTaskTypes();

	/**
	 * Get all task config
	 * @return
	 */
	public Collection<TaskConfig> getTaskConfigs();
	
	/**
	 * get task data for a task type
	 * @param taskType
	 * @return
	 */
	public Collection<TaskData> getTaskData(String taskType);
	

	/**
	 * get task data marked for delete
	 * @param taskType
	 * @return
	 */
	public Collection<TaskData> getTaskDataMarkedFoDeletion(String taskType);
	
	/**
	 * Has the same parameter and return type as getTaskConfig; an implementation must provide
	 * both.
	 */
	public TaskConfig getTaskConfigByType(String taskType);
	
	/**
	 * Registration returns a boolean, so an implementation can refuse a handler;
	 * getTaskExceptionHandler returns a single handler.
	 */
	public boolean addExceptionHandler(ITaskExceptionHandler taskExceptionHandler);
	
	public ITaskExceptionHandler getTaskExceptionHandler();
	
	/**
	 * Counts are kept per task type. The no-argument getActiveTaskCount takes no task type.
	 */
	public int incrementActiveTaskCount(String taskType);
	
	public int decrementActiveTaskCount(String taskType);
	
	public int getActiveTaskCount(String taskType);
	
	public int getActiveTaskCount();
	
	/**
	 * Get task contexts that are currently active or running
	 * @param taskType
	 * @return
	 */
	public List<TaskContext> getActiveTaskContexts(String taskType);
	
	
	/**
	 * Answers the size for one task type directly, without the caller asking for the collection
	 * from getTaskContexts.
	 */
	public int getTaskContextsSize(String taskType);
	
	/**
	 * Reenable a domain
	 * @param domain
	 */
	public void reEnableDomain(String domain);
	
	/**
	 * disable a domain
	 * @param domain
	 */
	public void disableDomain(String domain);
	
	/**
	 * Checks go by domain name, not by task type. The state is changed through reEnableDomain and
	 * disableDomain.
	 */
	public boolean isDomainDisabled(String domain);
	
}
