/*
 * Answers monitoring calls about scheduled tasks by reading from the task registry, and sends
 * eviction, refresh and domain enable or disable requests to the task manager. Shutdown,
 * application name, status and connection state come from static members of BeanManager. Detail
 * queries turn task contexts into TaskDetail, TaskDetails or TaskTypeDetail objects and return
 * them as JSON strings built by Jackson. Queries filtered by domain, farm or data center walk
 * every registered task type, skip system types and types with no config, and keep only running
 * contexts whose task data holds the requested id. The three collaborators are set once in the
 * constructor and shared by all methods; no other mutable state is kept.
 */
package com.syratec.core.task.spec.server.monitor.jmx;

import com.syratec.core.task.spec.monitor.ITaskMonitor;
import com.syratec.core.task.spec.monitor.TaskDetail;
import com.syratec.core.task.spec.monitor.TaskDetails;
import com.syratec.core.task.spec.monitor.TaskInfo;
import com.syratec.core.task.spec.monitor.TaskTypeDetail;
import com.syratec.core.task.spec.server.ITaskManager;
import com.syratec.core.task.spec.server.ITaskRegistrationManager;
import com.syratec.core.task.spec.server.ITaskRegistry;
import com.syratec.core.task.spec.server.impl.BeanManager;
import com.syratec.core.task.spec.server.impl.TaskConfig;
import com.syratec.core.task.spec.server.impl.TaskContext;
import com.syratec.core.task.spec.server.impl.TaskData;
import com.syratec.core.task.spec.server.impl.TaskRuntimeException;
import com.syratec.core.task.spec.server.impl.TaskUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * This class exposes the interface for JMX TaskMonitor.
 * Need to modify when JMX methods are added
 * See {@link TaskMonitorMBean}
 */
public class TaskMonitorDelegate implements ITaskMonitor {
    private static final Logger LOG = LogManager.getLogger(TaskMonitor.class);

    /**
     * Supplies configs, contexts, task data, type names and the domain-disabled flag; the task
     * manager below carries out evictions, refreshes and domain enable or disable.
     */
    private ITaskRegistry taskRegistry;
    private ITaskManager taskManager;

    /**
     * Used only by unRegister.
     */
    private ITaskRegistrationManager taskRegistrationManager;

    /**
     * Passed as idType to the private getTaskDetails overloads, where isApplicable uses them to
     * choose which TaskData field is compared with the caller's id.
     */
    private static final String DOMAIN_ID_TYPE = "domainId";
    private static final String FARM_ID_TYPE = "farmId";
    private static final String DATACENTER_ID_TYPE = "dataCenterId";

    /**
     * Stores the references as given, with no null checks; every later call depends on them being
     * usable.
     */
    public TaskMonitorDelegate(ITaskRegistry taskRegistry, ITaskManager taskManager, ITaskRegistrationManager taskRegistrationManager) {
        this.taskRegistry = taskRegistry;
        this.taskManager = taskManager;
        this.taskRegistrationManager = taskRegistrationManager;
    }

    @Override
    public int getTaskScope(String taskType) {
        TaskConfig taskConfig = taskRegistry.getTaskConfig(taskType);
        // -1 marks a task type with no registered config, so callers can tell it apart from a
        // scope read from the run policy.
        return taskConfig != null ? taskConfig.getRunPolicy().getScope() : -1;
    }

    @Override
    public int getActiveTaskCount() {
        LOG.info("{} getActiveTaskCount  called", BeanManager.LOG_PREFIX);
        return taskRegistry.getActiveTaskCount();
    }

    @Override
    public int getActiveTaskCount(String taskType) {
        if(taskType == null )  {
            throw new IllegalArgumentException("tasktype cannot be null");
        }
        LOG.info("{} getActiveTaskCount for {}  called", BeanManager.LOG_PREFIX, taskType );
        return taskRegistry.getActiveTaskCount(taskType);
    }

    @Override
    public String getActiveTaskDetails(String taskType) {
        if (taskType == null )  {
            throw new IllegalArgumentException("taskType should not be null");
        }
        LOG.info("{} getActiveTaskDetails for {}  called", BeanManager.LOG_PREFIX, taskType );
        // One TaskDetail is built per active context; with no active contexts an empty TaskDetails
        // is serialised.
        List<TaskContext> taskContexts = taskRegistry.getActiveTaskContexts(taskType);
        TaskDetails taskDetails = new TaskDetails();
        for (TaskContext taskContext : taskContexts) {
            taskDetails.add(createTaskDetail(taskContext));
        }
        return convertToJson(taskDetails);
    }

    @Override
    public Collection<String> getTaskTypes() {
        LOG.info("{} getTaskTypes called", BeanManager.LOG_PREFIX);
        return taskRegistry.getTaskTypes();
    }

    /**
     * Evict from leadership by task id.
     * Should be used with caution.
     */
    @Override
    public boolean evictLeaderByTaskId(String taskId) {
        if (taskId == null)  {
            throw new IllegalArgumentException("taskId cannot be null");
        }
        LOG.info("{} evictLeaderByTaskId  for {} called", BeanManager.LOG_PREFIX, taskId );
        // The context lookup comes first, so an unknown id returns false without asking the task
        // manager to evict anything.
        TaskContext taskContext = taskRegistry.getTaskContext(taskId);
        if(taskContext == null) {
            return false;
        }
        return taskManager.evictLeaderForTask(taskId, "Eviction Requested from TaskMonitor");

    }

    @Override
    public boolean evictLeaderByTaskType(String taskType) {
        if(taskType == null) {
            throw new IllegalArgumentException("taskType cannot be null");
        }
        LOG.info("{} evictLeaderByTaskType  for {} called", BeanManager.LOG_PREFIX, taskType );
        Collection<TaskContext> taskContexts = taskRegistry.getTaskContexts(taskType);
        // A null or empty collection returns false and no eviction is attempted.
        if(taskContexts == null || taskContexts.isEmpty()) {
            LOG.info("{} taskContexts is empty  for {}", BeanManager.LOG_PREFIX, taskType );
            return false;
        }
        boolean result = true;

        for (TaskContext taskContext : taskContexts) {
            // The eviction call sits before the && so it runs for every context even after one
            // fails, while result stays false once any call returns false; for example, results
            // true, false, true make three calls and return false.
            result = taskManager.evictLeaderForTask(taskContext.getTaskId(), "Eviction Requested from TaskMonitor") && result;
        }
        return result;
    }

    @Override
    public boolean refreshLeaderTask(String taskId)  {
        LOG.info("{} refreshLeaderTask  for {}  called", BeanManager.LOG_PREFIX, taskId );
        // taskId is passed on unchecked, including null.
        return taskManager.refreshLeaderTask(taskId);
    }

    @Override
    public void shutdown() {
        LOG.info("{} shutdown called", BeanManager.LOG_PREFIX);
        BeanManager.instance.shutdown();
    }

    /**
     * Unregisters the task type. Use with caution.
     */
    @Override
    public boolean unRegister(String taskType) {
        LOG.info("{} unRegister  for {} called", BeanManager.LOG_PREFIX, taskType );
        // Returns true whenever the registration manager's call returns without throwing; its
        // outcome is not inspected.
        taskRegistrationManager.unRegister(taskType);
        return true;
    }

    @Override
    public int getActiveTaskCountByDomainId(String domainId) {
        LOG.info("{} getActiveTaskCountByDomainId  for {} called", BeanManager.LOG_PREFIX, domainId );
        // The count is the size of the merged list across all task types; a null domainId gives 0
        // because String.equals(null) is false.
        return getTaskDetails(DOMAIN_ID_TYPE, domainId).getTaskDetails().size();
    }

    @Override
    public String getActiveTaskDetailsByDomainId(String domainId) {
        // An empty id is rejected as well as null, though the message mentions only null.
        if (domainId == null || domainId.isEmpty()) {
            throw new IllegalArgumentException("domainId cannot be null");
        }
        LOG.info("{} getActiveTaskDetailsByDomainId  for {} called", BeanManager.LOG_PREFIX, domainId );
        return convertToJson(getTaskDetails(DOMAIN_ID_TYPE, domainId));
    }

    @Override
    public String getActiveTaskDetailsByTypeAndDomainId(String taskType, String domainId) {
        LOG.info("{} getActiveTaskDetailsByTypeAndDomainId  for {} {} called", BeanManager.LOG_PREFIX, taskType, domainId );
        // Only the given task type is searched; a system type or one with no config produces an
        // empty TaskDetails.
        return convertToJson(getTaskDetails(taskType, DOMAIN_ID_TYPE, domainId));
    }

    @Override
    public int getActiveTaskCountByFarmId(String farmId) {
        LOG.info("{} getActiveTaskCountByFarmId  for {} called", BeanManager.LOG_PREFIX, farmId );
        // Same counting path as the domain variant, matching on the farm id field.
        return getTaskDetails(FARM_ID_TYPE, farmId).getTaskDetails().size();
    }

    @Override
    public String getActiveTaskDetailsByFarmId(String farmId) {
        if (farmId == null || farmId.isEmpty()) {
            throw new IllegalArgumentException("farmId cannot be null");
        }
        LOG.info("{} getActiveTaskDetailsByFarmId  for {} called", BeanManager.LOG_PREFIX, farmId );
        // Runs only after the null or empty check above.
        return convertToJson(getTaskDetails(FARM_ID_TYPE, farmId));
    }

    @Override
    public String getActiveTaskDetailsByTypeAndFarmId(String taskType, String farmId) {
        LOG.info("{} getActiveTaskDetailsByTypeAndFarmId  for {}, {} called", BeanManager.LOG_PREFIX, taskType, farmId );
        return convertToJson(getTaskDetails(taskType, FARM_ID_TYPE, farmId));
    }

    @Override
    public int getActiveTaskCountByDataCeneterId(String dataCenterId) {
        LOG.info("{} getActiveTaskCountByDataCeneterId  for {} called", BeanManager.LOG_PREFIX, dataCenterId );
        // Same counting path as the domain variant, matching on the data center id field.
        return getTaskDetails(DATACENTER_ID_TYPE, dataCenterId).getTaskDetails().size();
    }

    @Override
    public String getActiveTaskDetailsByDataCeneterId(String dataCenterId) {
        if (dataCenterId == null || dataCenterId.isEmpty()) {
            throw new IllegalArgumentException("dataCenterId cannot be null");
        }
        LOG.info("{} getActiveTaskDetailsByDataCeneterId  for {} called", BeanManager.LOG_PREFIX, dataCenterId );
        return convertToJson(getTaskDetails(DATACENTER_ID_TYPE, dataCenterId));
    }

    @Override
    public String getActiveTaskDetailsByTypeAndDataCeneterId(String taskType, String dataCenterId) {
        LOG.info("{} getActiveTaskDetailsByTypeAndDataCeneterId  for {}, {} called", BeanManager.LOG_PREFIX, taskType,
                dataCenterId);
        // Filters one task type's active contexts by data center id.
        return convertToJson(getTaskDetails(taskType, DATACENTER_ID_TYPE, dataCenterId));
    }

    @Override
    public String getTaskTypeDetails(String taskType) {
        // Task info entries are left out by default.
        return getTaskTypeDetails(taskType, false);
    }

    @Override
    public String getTaskTypeDetails(String taskType, boolean includeTaskInfo) {
        LOG.info("{} getTaskTypeDetails  for {}, {} called", BeanManager.LOG_PREFIX, taskType, includeTaskInfo );
        TaskTypeDetail taskTypeDetail = new TaskTypeDetail();
        TaskConfig taskConfig = taskRegistry.getTaskConfig(taskType);
        // With no config the TaskTypeDetail is serialised with only its default values, so the
        // caller still gets JSON.
        if (taskConfig != null) {
            Collection<TaskData> taskDataCollection = taskRegistry.getTaskData(taskType);
            taskTypeDetail.setTaskType(taskType);
            taskTypeDetail.setTaskScope(taskConfig.getRunPolicy().getScope());
            // For example, a run policy allowing 2 active instances with 3 task data entries gives
            // 6 expected tasks.
            taskTypeDetail.setExpectedNumTasks(getExpectedTasksNum(taskConfig, taskDataCollection));
            // Goes through the public overload, so this call also writes its own log line.
            taskTypeDetail.setScheduledNumTasks(this.getActiveTaskCount(taskType));

            // Adds one TaskInfo per task data entry, carrying that entry's domain, farm and data
            // center ids.
            if (includeTaskInfo) {
                for (TaskData taskData : taskDataCollection) {
                    taskTypeDetail.add(createTaskInfo(taskData));
                }
            }
        }
        return convertToJson(taskTypeDetail);
    }

    private TaskInfo createTaskInfo(TaskData taskData) {
        TaskInfo info = new TaskInfo();
        info.setDomainId(taskData.getDomainId());
        info.setFarmId(taskData.getFarmId());
        info.setDataCenterId(taskData.getDataCenterId());
        return info;
    }

    private int getExpectedTasksNum(TaskConfig taskConfig, Collection<TaskData> taskDataCollection) {
       // The product is plain int arithmetic, with no overflow check.
       return taskConfig.getRunPolicy().getActiveTaskInstances() * taskDataCollection.size();
    }

    @Override
    public String getAppName() {
        LOG.info("{} getAppName called", BeanManager.LOG_PREFIX);
        return BeanManager.getTagName();
    }

    private TaskDetails getTaskDetails(String idType, String id) {
        TaskDetails taskDetails = new TaskDetails();
        // Every registered type is visited, and each type's matching list is merged into a single
        // TaskDetails.
        for (String taskType : this.getTaskTypes()) {
            taskDetails.add(getTaskDetails(taskType, idType, id).getTaskDetails());
        }
        return taskDetails;
    }

    private TaskDetails getTaskDetails(String taskType, String idType, String id) {
        TaskDetails taskDetails = new TaskDetails();
        // System task types are never reported by the id-filtered queries.
        if (!TaskUtil.isSystemTask(taskType)) {
            TaskConfig taskConfig = taskRegistry.getTaskConfig(taskType);
            if (taskConfig != null) {
                // Each active context is tested separately; only matches are turned into
                // TaskDetail objects.
                for (TaskContext taskContext : taskRegistry.getActiveTaskContexts(taskType)) {
                    if (isApplicable(taskContext, idType, id)) {
                        taskDetails.add(createTaskDetail(taskContext));
                    }
                }
            }
        }
        return taskDetails;
    }

    private boolean isApplicable(TaskContext taskContext, String idType, String id) {
        String compareWithValue = "";
        // Only a running context reads an id from its task data; other contexts keep the empty
        // string as the value compared.
        if (taskContext.getTaskState().isRunning()) {
            if (idType.equals(DOMAIN_ID_TYPE)) {
                compareWithValue = taskContext.getTaskData().getDomainId();
            } else if (idType.equals(FARM_ID_TYPE)) {
                compareWithValue = taskContext.getTaskData().getFarmId();
            } else if (idType.equals(DATACENTER_ID_TYPE)) {
                compareWithValue = taskContext.getTaskData().getDataCenterId();
            }
        }
        // The null check covers task data with no value for the chosen id field.
        return compareWithValue != null && compareWithValue.equals(id);
    }

    private TaskDetail createTaskDetail(TaskContext taskContext) {
        TaskDetail taskDetail = new TaskDetail();
        taskDetail.setTaskId(taskContext.getTaskId());
        taskDetail.setTaskInstanceId(taskContext.getTaskInstanceId());

        // Without task data only the task id and instance id are set; the other fields keep their
        // defaults.
        if (taskContext.getTaskData() != null) {
            TaskData taskData = taskContext.getTaskData();
            taskDetail.setFarmId(taskData.getFarmId());
            taskDetail.setDomainId(taskData.getDomainId());
            taskDetail.setDataCenterId(taskData.getDataCenterId());
            taskDetail.setCreationTimestamp(taskContext.getCreationTimestamp());
            taskDetail.setTaskScope(taskContext.getTaskConfig().getRunPolicy().getScope());
            // Stores the value currently held by the context state's status flag.
            taskDetail.setTaskState(taskContext.getTaskState().getStatusFlag().get());
        }

        return taskDetail;
    }

    private String convertToJson(TaskDetails taskDetails) {
        // A new mapper is created on every call, so nothing is shared between concurrent JMX
        // calls.
        ObjectMapper jsonMapper = new ObjectMapper();
        String taskDetailsJson;
        try {
            taskDetailsJson = jsonMapper.writeValueAsString(taskDetails);
        } catch (IOException e) {
            LOG.error("{} error while creating task details json", BeanManager.LOG_PREFIX);
            // The checked IOException is wrapped in TaskRuntimeException, so callers see an
            // unchecked failure instead of a partial string.
            throw new TaskRuntimeException(e);
        }
        return taskDetailsJson;
    }

    private String convertToJson(TaskDetail taskDetail) {
        // Same serialise-or-wrap pattern as above, used for one task's detail.
        ObjectMapper jsonMapper = new ObjectMapper();
        String taskDetailsJson;
        try {
            taskDetailsJson = jsonMapper.writeValueAsString(taskDetail);
        } catch (IOException e) {
            LOG.error("{} error while creating task detail json", BeanManager.LOG_PREFIX);
            throw new TaskRuntimeException(e);
        }
        return taskDetailsJson;
    }

    private String convertToJson(TaskTypeDetail taskTypeDetail) {
        // Same serialise-or-wrap pattern, used for a task type summary.
        ObjectMapper jsonMapper = new ObjectMapper();
        String taskDetailsJson;
        try {
            taskDetailsJson = jsonMapper.writeValueAsString(taskTypeDetail);
        } catch (IOException e) {
            LOG.error("{} error while creating task details json", BeanManager.LOG_PREFIX);
            throw new TaskRuntimeException(e);
        }
        return taskDetailsJson;
    }


    @Override
    public int getStatus() {
        // Read on each call from BeanManager's static status holder, not from the injected
        // collaborators.
        return BeanManager.getLeStatus().getStatus();
    }

    @Override
    public int getState() {
        return BeanManager.getLeStatus().getState();
    }

    @Override
    public int getLEProviderConnectionState() {
        // Connection state of the client that BeanManager exposes statically.
        return BeanManager.getLeClient().getConnectionState();
    }

    @Override
    public String getTaskDetail(String taskId) {
        TaskContext taskContext = taskRegistry.getTaskContext(taskId);
        if (taskContext != null) {
            TaskDetail taskDetail = createTaskDetail(taskContext);
            return convertToJson(taskDetail);
        }
        // An unknown task id yields an empty JSON object, not null or an exception.
        return "{}";
    }

    @Override
    public void reEnableDomainTasks(String domainId) {
        LOG.info("{} reEnableDomainTasks for domainId {}", BeanManager.LOG_PREFIX, domainId);
        if (domainId == null)  {
            throw new IllegalArgumentException("domainId cannot be null");
        }
        // The task manager is called only when the registry reports the domain as disabled;
        // otherwise the call does nothing after logging.
        if (taskRegistry.isDomainDisabled(domainId)) {
            LOG.info("{} domain is disabled, reEnabling domainId {}", BeanManager.LOG_PREFIX, domainId);
            taskManager.reEnableDomainTasks(domainId);
        }
    }

    @Override
    public void disableDomainTasks(String domainId) {
        LOG.info("{} disableDomainTasks for domainId {}", BeanManager.LOG_PREFIX, domainId);
        if (domainId == null)  {
            throw new IllegalArgumentException("domainId cannot be null");
        }
        // Unlike re-enabling, this passes the domain to the task manager without first asking the
        // registry about its current state.
        taskManager.disableDomainTasks(domainId);
    }

    @Override
    public boolean isDomainDisabled(String domainId) {
        LOG.info("{} isDomainDisabled for domainId {}", BeanManager.LOG_PREFIX, domainId);
        // domainId is passed to the registry without a null check.
        return taskRegistry.isDomainDisabled(domainId);
    }
}
