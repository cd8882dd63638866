/*
 * Keeps the in-memory registry of task types, their configurations, the data items each type runs
 * against, and the task contexts, all held in concurrent maps keyed by task type or task id.
 * Configs move through three maps: configMap holds the live one, while configChangeMap and
 * configDeleteMap hold configs flagged by markForUpdate and markForDelete until update or
 * removeTaskConfig clears them. The per-type data sets and context lists are plain HashSet and
 * ArrayList values, so the read-modify-write steps on them run between LockUtil acquire and
 * release calls on that type's TaskConfig, and readers get copies. add(TaskConfig) should come
 * first for a type, because it creates the active-task counter and the config that later calls
 * lock on.
 */
package com.syratec.core.task.spec.server.impl;

import com.syratec.core.task.spec.client.ITaskExceptionHandler;
import com.syratec.core.task.spec.server.ITaskRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskRegistry implements ITaskRegistry 
{
    private Logger logger = LogManager.getLogger(TaskRegistry.class);
    
    /**
     * Maps task id to context; taskTypeContextMap below groups the same contexts by task type, and
     * add and removeTaskContext change both maps inside one locked block.
     */
    private ConcurrentHashMap<String, TaskContext> contextMap = new ConcurrentHashMap<>();
	private ConcurrentHashMap<String, List<TaskContext>> taskTypeContextMap = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, TaskConfig> configMap = new ConcurrentHashMap<>();
	private ConcurrentHashMap<String, TaskConfig> configChangeMap = new ConcurrentHashMap<>();
	private ConcurrentHashMap<String, TaskConfig> configDeleteMap = new ConcurrentHashMap<>();
	/**
	 * Current data items per task type; items flagged by markForDeletion are also put into
	 * taskDataDeleteMap and stay here until removeTaskData(taskType, taskData) drops them from
	 * both maps.
	 */
	private ConcurrentHashMap<String, Set<TaskData>> taskDataMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Set<TaskData>> taskDataDeleteMap = new ConcurrentHashMap<>();
    /**
     * Active task counter per type, created or reset to zero by add(TaskConfig);
     * incrementActiveTaskCount and decrementActiveTaskCount read it without a null check.
     */
    private ConcurrentHashMap<String, AtomicInteger> taskTypeStats = new ConcurrentHashMap<>();
    /**
     * Concurrent key set toggled by disableDomain and reEnableDomain; it is independent of the
     * per-type locks.
     */
    private Set<String> disabledDomainIdSet = ConcurrentHashMap.newKeySet();
    private ITaskExceptionHandler taskExceptionHandler;

	@Override
	public boolean add(TaskContext taskContext) 
	{
        // The get-or-create, append and put sequence runs under the config lock, so two adds for
        // the same type cannot each build a new list and lose one entry.
        LockUtil.acquireTaskConfigLock(taskContext.getTaskConfig(), "Add task context");
        try
        {
            String taskId = taskContext.getTaskId();
            contextMap.put(taskId, taskContext);

            List<TaskContext> taskContextList = taskTypeContextMap.get(taskContext.getTaskType());
            if (taskContextList == null)
            {
                taskContextList = new ArrayList<>();
            }
            taskContextList.add(taskContext);
            taskTypeContextMap.put(taskContext.getTaskType(), taskContextList);  
	    }
        finally
        {
            LockUtil.releaseTaskConfigLock(taskContext.getTaskConfig(), "Add task context");			
        }

        return true;
    }


	@Override
	public boolean add(String taskType, TaskData taskData) 
	{
        // Looks up the registered TaskConfig to lock on, the same object the other task data
        // methods for this type lock on.
        TaskConfig taskConfig = configMap.get(taskType);		
		LockUtil.acquireTaskConfigLock(taskConfig, "Add task data");
        try
        {
            Set<TaskData> taskDataSet = taskDataMap.get(taskType);
            if (taskDataSet == null)
            {
                taskDataSet = new HashSet<>();
            }
            // Set semantics: adding an equal TaskData again leaves the size unchanged, e.g. adding
            // X twice to an empty set logs a size of 1.
            taskDataSet.add(taskData);
            taskDataMap.put(taskType, taskDataSet);
            logger.debug(String.format("[%s] taskType [%s], Number of task data =[%d]", BeanManager.LOG_PREFIX, taskType, taskDataSet.size()));
        }
        finally
        {
            LockUtil.releaseTaskConfigLock(taskConfig, "Add task data");			
        }
        return true;
	}

	@Override
	public boolean markForDeletion(String taskType, TaskData taskData) 
	{
        TaskConfig taskConfig = configMap.get(taskType);		
		LockUtil.acquireTaskConfigLock(taskConfig, "Mark task data for deletion");
        try
        {
            // The delete set is kept apart from the data set; marking an item here does not remove
            // it from taskDataMap.
            Set<TaskData> taskDataDeleteSet = taskDataDeleteMap.get(taskType);
            if (taskDataDeleteSet == null)
            {
                taskDataDeleteSet = new HashSet<>();
            }
            taskDataDeleteSet.add(taskData);
            taskDataDeleteMap.put(taskType, taskDataDeleteSet);
            logger.info(String.format("[%s] taskType [%s], Number of task data marked for deletion =[%d]", BeanManager.LOG_PREFIX, taskType, taskDataDeleteSet.size()));
        }
        finally
        {
            LockUtil.releaseTaskConfigLock(taskConfig, "Mark task data for deletion");			
        }
        return true;
    }

	@Override
	public boolean removeTaskData(String taskType) 
	{
		TaskConfig taskConfig = configMap.get(taskType);		
		LockUtil.acquireTaskConfigLock(taskConfig, "remove task data");
        try
        {
			// Drops the whole data set for the type but leaves taskDataDeleteMap untouched.
			taskDataMap.remove(taskType);
        }
        finally
        {
            LockUtil.releaseTaskConfigLock(taskConfig, "remove task data");			
        }		
		return true;
		
    }

    @Override
	public boolean removeTaskConfig(String taskType) 
	{
		// Clears the live and pending-delete configs without taking the config lock;
		// configChangeMap, data, contexts and the active counter for the type stay in place.
		configMap.remove(taskType);
		configDeleteMap.remove(taskType);	
		return true;
		
	}

	@Override
	public TaskContext getTaskContext(String taskId) 
	{
		return contextMap.get(taskId);
    }

    @Override
	public TaskConfig getTaskConfig(String taskType) 
	{
		return configMap.get(taskType);
		
	}

	@Override
	public TaskConfig getTaskConfigMarkedForUpdate(String taskType) 
	{
		return configChangeMap.get(taskType);
		
	}

	@Override
	public TaskConfig getTaskConfigMarkedForDelete(String taskType) 
	{
		return configDeleteMap.get(taskType);
    }
    

	@Override
	public Collection<TaskData> getTaskData(String taskType) 
	{
		TaskConfig taskConfig = configMap.get(taskType);		
        Set<TaskData> taskData = null;

		// The result is a fresh HashSet copy, empty when the type has no data, so callers may
		// change or iterate it while other threads add data; updateTaskData relies on this to
		// compute its delta.
		LockUtil.acquireTaskConfigLock(taskConfig, "get task data");
        try
        {
            taskData = taskDataMap.get(taskType);
            if (taskData == null)
            {
                taskData = new HashSet<>();
            } 
            else
            {
                taskData = new HashSet<>(taskDataMap.get(taskType));
            } 
	    }
        finally
        {
            LockUtil.releaseTaskConfigLock(taskConfig, "get task data");			
        }
		return taskData;
    }
    
	@Override
	public Collection<TaskData> getTaskDataMarkedFoDeletion(String taskType) 
	{
		TaskConfig taskConfig = configMap.get(taskType);		
        Set<TaskData> taskDataMarkedForDeletion = null;

        LockUtil.acquireTaskConfigLock(taskConfig, "get task data marked for deletion");
        try
        {
            // Same copy-on-read as getTaskData, so an unknown type yields an empty set.
            taskDataMarkedForDeletion = taskDataDeleteMap.get(taskType);
            if (taskDataMarkedForDeletion == null)
            {
                taskDataMarkedForDeletion = new HashSet<>();
            } 
            else
            {
                taskDataMarkedForDeletion = new HashSet<>(taskDataDeleteMap.get(taskType));
            } 
	    }
        finally
        {
            LockUtil.releaseTaskConfigLock(taskConfig, "get task data marked for deletion");			
        }

		return taskDataMarkedForDeletion;
    }
    
	@Override
	public boolean add(TaskConfig taskConfig) 
	{
		// Registering a config replaces any earlier one for the type and resets its active count
		// to 0, even if tasks of that type were still counted as active.
		configMap.put(taskConfig.getTaskType(), taskConfig);
		taskTypeStats.put(taskConfig.getTaskType(), new AtomicInteger(0));
		return true;
		
	}

	@Override
	public boolean markForUpdate(TaskConfig taskConfig) 
	{
		// Only stages the config; getTaskConfig keeps returning the previous one until update is
		// called.
		configChangeMap.put(taskConfig.getTaskType(), taskConfig);
		return true;
		
	}

	@Override
	public boolean markForDelete(TaskConfig taskConfig) 
	{
		configDeleteMap.put(taskConfig.getTaskType(), taskConfig);
		return true;
		
	}

	@Override
	public boolean update(TaskConfig taskConfig) 
	{
        // The lock is taken on the incoming config object, not on the one currently held in
        // configMap.
        LockUtil.acquireTaskConfigLock(taskConfig, "update task config");
        try
        {
		    configMap.put(taskConfig.getTaskType(), taskConfig);
            // Clearing the staged change after installing it makes getTaskConfigMarkedForUpdate
            // return null once the update is applied.
            configChangeMap.remove(taskConfig.getTaskType());
        }
        finally
        {
            LockUtil.releaseTaskConfigLock(taskConfig, "update task config");			
        }

		return true;
		
	}

	@Override
	public boolean addExceptionHandler(ITaskExceptionHandler exceptionHandler) 
	{
		// A null handler is ignored, so an earlier handler stays registered; the method returns
		// true either way.
		if (exceptionHandler!=null)
		{
			this.taskExceptionHandler = exceptionHandler;	
		}
		return true;
		
	}

	@Override
	public TaskConfig getTaskConfigByType(String taskType) 
	{
		return configMap.get(taskType);
		
	}

	@Override
	public Collection<TaskConfig> getTaskConfigs() 
	{
		// Returns the ConcurrentHashMap values view, which reflects later adds and removals rather
		// than being a snapshot.
		return configMap.values();
		
	}

	@Override
	public Collection<TaskContext> getTaskContexts(String taskType) 
	{
		TaskConfig taskConfig = configMap.get(taskType);
		List<TaskContext> taskContexts = new ArrayList<>();

		// An unregistered type returns an empty list without locking, even if contexts were added
		// for it.
		if (taskConfig != null)
		{
            LockUtil.acquireTaskConfigLock(taskConfig, "get task contexts");
            try
            {
                taskContexts = taskTypeContextMap.get(taskType);
                if (taskContexts == null)
                {
			        taskContexts = new ArrayList<>();			
                }
                else 
                {
                    // copy
                    taskContexts = new ArrayList<>(taskTypeContextMap.get(taskType));
                }
            }
            finally
            {
                LockUtil.releaseTaskConfigLock(taskConfig, "get task contexts");			
            }
		}		
		return taskContexts; 
		
	}

	@Override
	public Collection<String> getTaskTypes() 
	{
		// Builds a list from the key enumeration at call time, so later registrations do not
		// appear in it.
		return Collections.list(configMap.keys());
	}

	@Override
	public int incrementActiveTaskCount(String taskType) 
	{
		// Requires the type to have been registered through add(TaskConfig), which creates the
		// counter.
		int count = taskTypeStats.get(taskType).incrementAndGet();
        logger.debug(String.format("[%s] taskType [%s], Active Count after increment =[%d]", BeanManager.LOG_PREFIX, taskType, count));
		return count;
	}

	@Override
	public int decrementActiveTaskCount(String taskType) 
	{
        int count = taskTypeStats.get(taskType).decrementAndGet();
        logger.debug(String.format("[%s] taskType [%s], Active Count after decrement =[%d]", BeanManager.LOG_PREFIX, taskType, count));
		return count;
    }

	@Override
	public int getActiveTaskCount(String taskType) 
	{
        // Types never registered through add(TaskConfig) report 0.
        if (taskTypeStats.containsKey(taskType))
        {
		    return taskTypeStats.get(taskType).intValue();
        }
        else
        {
            return 0;
        }
	}

	@Override
	public ITaskExceptionHandler getTaskExceptionHandler() 
	{
		return this.taskExceptionHandler;		
    }




    @Override
    public boolean removeTaskData(String taskType, TaskData taskData) 
    {
        // Removes the item from both the current set and the delete-marked set, which ends the
        // markForDeletion cycle for it; a missing set is skipped.
        LockUtil.acquireTaskConfigLock(configMap.get(taskType), "Remove task data");
        try
        {
            Set<TaskData> taskDataSet = taskDataMap.get(taskType);
            if (taskDataSet != null)
            {
                taskDataSet.remove(taskData);
            }
            Set<TaskData> taskDataDeleteSet = taskDataDeleteMap.get(taskType);
            if (taskDataDeleteSet != null)
            {
                taskDataDeleteSet.remove(taskData);
            }
        }
        finally
        {
            LockUtil.releaseTaskConfigLock(configMap.get(taskType), "Remove task data");			
        }
        return true;
    }

    @Override
    public boolean removeTaskContext(TaskContext taskContext) 
    {
        String taskType = taskContext.getTaskType();
        LockUtil.acquireTaskConfigLock(configMap.get(taskType), "Remove task context");
        try
        {
            // The id map and the per-type list change under one lock, so lookups by id and by type
            // see the same contexts.
            contextMap.remove(taskContext.getTaskId());

            List<TaskContext> taskContextList = taskTypeContextMap.get(taskType);
            taskContextList.remove(taskContext);						
        }
        finally
        {
            LockUtil.releaseTaskConfigLock(configMap.get(taskType), "Remove task context");			
        }
        return true;
    }
    
    
    

    /**
     * Replaces a type's data with newTasksData: every new item is added, and when deleteDelta is
     * set, existing items absent from the new set are marked for deletion rather than removed. For
     * example, existing {A,B,C} and new {B,D} add B and D and mark A and C.
     */
    @Override
    public boolean updateTaskData(
        String taskType, 
        Set<TaskData> newTasksData,
        boolean deleteDelta)
    {
        TaskConfig taskConfig = configMap.get(taskType);
        if (taskConfig == null)
        {
            logger.debug(String.format("[%s] taskType [%s] Task Type is deleted, skipping task data update. Size= [%d] ", 
                BeanManager.LOG_PREFIX,
                taskType,
                newTasksData.size()));

            return false;
        }
        LockUtil.acquireTaskConfigLock(taskConfig, "updateTaskData");
        try
        {
            // Checked again under the lock because the type may have been removed or marked for
            // delete after the first lookup; a pending delete counts as deleted.
            if (!configMap.containsKey(taskType) || configDeleteMap.containsKey(taskType))
            {
                logger.debug(String.format("[%s] taskType [%s] Task Type is deleted, skipping task data update. Size= [%d] ", 
                    BeanManager.LOG_PREFIX,
                    taskType,
                    newTasksData.size()));
    
                return false;
            }
        }
        finally
        {
            // The lock is released before the loop; each add and markForDeletion call below takes
            // it again for each item, so other calls on this type can run between items.
            LockUtil.releaseTaskConfigLock(taskConfig, "updateTaskData");
        }
        // A copy, so removing matches from it leaves taskDataMap unchanged.
        Collection<TaskData> existingTaskDataSet =  getTaskData(taskType);


        for (TaskData taskData: newTasksData)
        {
            logger.trace(String.format("[%s] taskType [%s] Adding task data [%s] ", 
                                                BeanManager.LOG_PREFIX, 
                                                taskType, 
                                                taskData));
            
            // whatever is left in existingTaskDataSet afterwards is the delta to delete
            if (existingTaskDataSet.contains(taskData)) 
            {
                existingTaskDataSet.remove(taskData);
            }
            // Added whether or not it already existed; the set ignores the duplicate.
            this.add(taskType, taskData);
        }
        // Without deleteDelta the leftover items are not marked and stay in taskDataMap.
        if (deleteDelta)
        {
            //handle deleted task data
            logger.info( "{} taskType {} Number of task data marked for deletion {} ", 
                BeanManager.LOG_PREFIX,
                taskType,
                existingTaskDataSet.size());

            for (TaskData taskData: existingTaskDataSet)
            {
                logger.info("{} taskType {} Task data marked for deletion {} ", 
                BeanManager.LOG_PREFIX,
                taskType,
                taskData);
                    
                // this will also add taskData to task data delete map.
                this.markForDeletion(taskType, taskData);
            }
        }
        return true;
    }

    @Override
    public int getActiveTaskCount()
    {
        // Sums the per-type active counts and skips system task types; e.g. two types with counts
        // 2 and 3 plus a system type with 1 give 5.
        int totalLeaderCount = 0;
        for (String taskType:getTaskTypes())
        {
            if (TaskUtil.isSystemTask(taskType))
            {
                continue;
            }
            totalLeaderCount += getActiveTaskCount(taskType);
        }    
        return totalLeaderCount;
    }

    @Override
    public List<TaskContext> getActiveTaskContexts(String taskType)
    {
        // Filters the copy from getTaskContexts, so it is empty for unregistered types and keeps
        // only RUNNING contexts, not INITIALIZED or BEFORESTOP ones.
        List<TaskContext> results = new ArrayList<>();
        for (TaskContext taskContext: this.getTaskContexts(taskType))
        {
            if (taskContext.getTaskState().isRunning())
            {
                results.add(taskContext);
            }
        }
        return results;
    }



    @Override
    public int getTaskContextsSize(String taskType)
    {
        // Reads the list size without the config lock and without needing a registered config,
        // unlike getTaskContexts.
        List<TaskContext> results = taskTypeContextMap.get(taskType);
        return results != null ? results.size() : 0;
    }


    @Override
    public void reEnableDomain(String domainId)
    {
        disabledDomainIdSet.remove(domainId);
    }

    @Override
    public void disableDomain(String domainId)
    {
        disabledDomainIdSet.add(domainId);
    }

    @Override
    public boolean isDomainDisabled(String domainId)
    {
        return disabledDomainIdSet.contains(domainId);
    }  
    
}
