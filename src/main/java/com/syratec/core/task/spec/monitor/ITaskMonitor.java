package com.syratec.core.task.spec.monitor;

import java.util.Collection;

/**
 * This is also the interface of the JMX proxy in JMXMonitorClient, so every signature here is part
 * of the remote contract. Parameter and return types must be able to cross a JMX connection.
 */
public interface ITaskMonitor {
   public Collection<String> getTaskTypes();
   public int getTaskScope(String taskType);
   public int getActiveTaskCount();
   public int getActiveTaskCount(String taskType);
   /**
    * Returns JSON, which JMXMonitorClient.getActiveTaskDetailsObj reads into TaskDetails.
    */
   public String getActiveTaskDetails(String taskType);
   public int getActiveTaskCountByDomainId(String domainId);
   public String getActiveTaskDetailsByDomainId(String domainId);
   public String getActiveTaskDetailsByTypeAndDomainId(String taskType, String domainId);
   public int getActiveTaskCountByFarmId(String farmId);
   public String getActiveTaskDetailsByFarmId(String farmId);
   public String getActiveTaskDetailsByTypeAndFarmId(String taskType, String farmId);
   public int getActiveTaskCountByDataCeneterId(String dataCenterId);
   public String getActiveTaskDetailsByDataCeneterId(String dataCenterId);
   public String getActiveTaskDetailsByTypeAndDataCeneterId(String taskType, String dataCenterId);
   
   public boolean evictLeaderByTaskId(String taskId);
   public boolean evictLeaderByTaskType(String taskType);
   public boolean refreshLeaderTask(String taskId);
   public boolean unRegister(String taskType);

   public String getAppName();
   public void shutdown();
   public String getTaskTypeDetails(String taskType);
   public String getTaskTypeDetails(String taskType, boolean includeTaskInfo);

	public int getStatus();
	public int getState();
	public int getLEProviderConnectionState();
    public String getTaskDetail(String taskId);

    /**
	 * Re-enables tasks for domainId
	 * @param domainId
	 */
	public void reEnableDomainTasks(String domainId);

	/**
	 * Terminates all tasks for domainId and disallows new task instances within JVM for that domainId
	 * @param domainId
	 */
	public void disableDomainTasks(String domainId);

	/**
	 * Checks if the particular domainId is suspended
	 * @param domainId to check
	 * @return true if domainId is suspended, false - otherwise
	 */
	public boolean isDomainDisabled(String domainId);
}
