/*
 * Builds the slash-separated identifiers used for tasks and task instances, and supplies the host
 * and process details embedded in them. getTaskId forms the tag and task type plus the ids the
 * config's scope requires, validate rejects task data missing those ids, and getTaskInstanceId
 * extends a task id with the config version, a per-JVM random id, the host name and the process
 * name, so instances of one task can be told apart. The node health task type gets its own
 * fixed-format ids.
 */
package com.syratec.core.task.spec.server.impl;

import com.syratec.core.task.spec.client.TaskScope;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

/**
 * Common operations related to task naming and role
 * 
 */
public final class TaskUtil 
{
    private TaskUtil()
    {
    }

    private static final String DELIMITER = "/";
    /**
     * Filled lazily by getPid.
     */
    private static String pid;

    /**
     * Random UUID generated once per class load, which separates instances started in different
     * JVMs on the same host.
     */
    private static final String UNIQUE_INSTANCE_ID = UUID.randomUUID().toString();
    /**
     * Resolved once when the class loads, falling back to localhost if the lookup fails.
     */
    private static final String hostName = getHostName();


    public static String getTaskId(TaskConfig taskConfig, TaskData taskData, String instanceSequence)  
    {
        StringBuilder sb = new StringBuilder()
            .append(BeanManager.getTagName())
            .append(DELIMITER)
            .append(taskConfig.getTaskType());

        // Validation runs before any scope segment is appended, so data missing a required id
        // throws TaskRuntimeException instead of yielding an id containing null.
        int taskScope = taskConfig.getRunPolicy().getScope();
        validate(taskScope, taskData);

        // Example: FARM scope with farm id f1 and sequence 2 gives tag/type/f1/2; FARM_DOMAIN with
        // f1 and d1 and no sequence gives tag/type/f1/d1. Any other scope adds no segment.
        switch (taskScope)
        {
            case TaskScope.FARM: sb.append(DELIMITER).append(taskData.getFarmId()); break;
            case TaskScope.DOMAIN: sb.append(DELIMITER).append(taskData.getDomainId()); break;
            case TaskScope.DATA_CENTER: sb.append(DELIMITER).append(taskData.getDataCenterId()); break;
            case TaskScope.FARM_DOMAIN: sb.append(DELIMITER).append(taskData.getFarmId())
                                                            .append(DELIMITER).append(taskData.getDomainId()); break;
            default: break;
        }	
        // A null sequence leaves out the trailing segment.
        if (instanceSequence != null)
        {
            sb.append(DELIMITER).append(instanceSequence);
        }
        return  sb.toString();
	}

    private static void validate(int taskScope, TaskData taskData)
    {
        // Empty strings are rejected as well as null ones; scopes not listed here pass without
        // checks.
        if (taskScope == TaskScope.DOMAIN)
        {
            if (taskData.getDomainId() == null || taskData.getDomainId().isEmpty())
            {
                throw new TaskRuntimeException("DomainId cannot be null for DOMAIN task scope");
            }
        }
        else if (taskScope == TaskScope.FARM)
        {
            if (taskData.getFarmId() == null || taskData.getFarmId().isEmpty())
            {
                throw new TaskRuntimeException("FarmId cannot be null for FARM task scope");
            }
        }
        else if (taskScope == TaskScope.FARM_DOMAIN)
        {
            if (taskData.getDomainId() == null || taskData.getDomainId().isEmpty()
                || taskData.getFarmId() == null || taskData.getFarmId().isEmpty())
            {
                throw new TaskRuntimeException("FarmId & DomainId cannot be null for FARM_DOMAIN task scope");
            }
        }
        else if (taskScope == TaskScope.DATA_CENTER)
        {
            if (taskData.getDataCenterId() == null || taskData.getDataCenterId().isEmpty())
            {
                throw new TaskRuntimeException("DataCenterId cannot be null for DATA_CENTER task scope");
            }
        }
    }	

	public static String getTaskInstanceId(TaskConfig taskConfig, TaskData taskData, String instanceSequence)  
    {
        // The node health type skips task data and sequence entirely and uses its own id format.
        if (taskConfig.getTaskType().equals(BeanManager.getNodeHealthTaskType()))
        {
            return TaskUtil.getNodeHealthTaskInstanceId();
        }
        StringBuilder sb = new StringBuilder().append(getTaskId(taskConfig, taskData, instanceSequence));
        return sb.append(DELIMITER)
                .append(taskConfig.getVersion())
                .append(DELIMITER)
                .append(UNIQUE_INSTANCE_ID)
                .append(DELIMITER)
                .append(hostName)
                .append(DELIMITER)
                .append(TaskUtil.getPid())
                .toString();
    }
    
    public static String getPid()
    {
        // Computed on the first call from the runtime MXBean name and reused afterwards.
        if (pid == null)
        {
            pid = ManagementFactory.getRuntimeMXBean().getName();
        }
        return pid;
    }




    public static String getNodeHealthTaskId()
    {
        return BeanManager.getTagName() + DELIMITER + BeanManager.getNodeHealthTaskType();
    }

    public static String getNodeHealthTaskInstanceId()
    {
        // Unlike getTaskInstanceId, this uses a fixed v1 version and leaves out the host name.
        StringBuilder sb = new StringBuilder()
                            .append(BeanManager.getTagName())
                            .append(DELIMITER)
                            .append(BeanManager.getNodeHealthTaskType())
                            .append(DELIMITER)
                            .append("v1")
                            .append(DELIMITER)
                            .append(UNIQUE_INSTANCE_ID)
                            .append(DELIMITER)
                            .append(getPid());
        return sb.toString();
    }
    
    public static boolean isSystemTask(String taskType)
    {
        // A type counts as a system task purely by its name prefix; getActiveTaskCount() uses this
        // to leave such types out of the total.
        return taskType.startsWith(BeanManager.LE_SYSTEM_TASKS_PREFIX);
    }

    public static String getHostName()
    {
		try 
		{
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) 
		{
            return "localhost";
		}
    }
}
