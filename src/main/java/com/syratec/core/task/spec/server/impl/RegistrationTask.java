/*
 * Registers and unregisters task contexts from the registry's task configs and data. The first
 * successful pass also registers a system task that runs RegistrationDataLoaderTask; every pass
 * then visits each config and its current data, registering contexts for live data and
 * unregistering those whose data or config is marked for deletion. Pending config updates are
 * applied by registering with the updated config and unregistering the instance contexts that the
 * new instance count no longer wants. The registry entry is updated or removed only once no stale
 * context remains, and errors go to the registry's exception handler if one is set.
 */
package com.syratec.core.task.spec.server.impl;

import com.syratec.core.task.spec.client.ITask;
import com.syratec.core.task.spec.client.ITaskRunPolicy;
import com.syratec.core.task.spec.client.TaskScope;
import com.syratec.core.task.spec.server.ITaskManager;
import com.syratec.core.task.spec.server.ITaskRegistrationManager;
import com.syratec.core.task.spec.server.ITaskRegistry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Task to register task config and task data
 *
 */
public class RegistrationTask implements ITask {
    private Logger logger = LogManager.getLogger(RegistrationTask.class);
    private ITaskManager taskManager;
    private ITaskRegistrationManager taskRegistrationManager;
    private ITaskRegistry taskRegistry;
    /**
     * Held for the length of a start pass, so overlapping start calls on this instance return at
     * once.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    public RegistrationTask() {
        taskManager = BeanManager.getTaskManager();
        taskRegistry = BeanManager.getTaskRegistry();
        taskRegistrationManager = BeanManager.getTaskRegistrationManager();
    }

    /**
     * Read and written only under synchronized(this); it becomes true only after the register call
     * returns, so a failed registration is tried again on the next pass.
     */
    private boolean dataLoaderRegistered = false;

    @Override
    public void init(TaskContext context) {
        logger.debug("init called, taskId=" + context.getTaskId());
    }

    @Override
    public void start(TaskContext taskContext) {
        boolean running = isRunning.compareAndSet(false, true);
        if (!running) {
            return;
        }

        try {
            createDataLoaderTask();
            createTaskContexts();
        } catch (Exception e) {
            logger.error(String.format("[%s]  Error while registering task ", BeanManager.LOG_PREFIX), e);
        } finally {
            isRunning.compareAndSet(true, false);
        }
    }

    private void createTaskContexts() {
        for (TaskConfig taskConfig : taskRegistry.getTaskConfigs()) {
            String taskType = taskConfig.getTaskType();
            Collection<TaskData> taskDataMarkedforDeletion = taskRegistry.getTaskDataMarkedFoDeletion(taskType);
            TaskConfig taskConfigMarkedForDelete = taskRegistry.getTaskConfigMarkedForDelete(taskType);

            if (taskConfigMarkedForDelete != null) {
                logger.info(String.format("[%s] taskType [%s] task config marked for deletion ", BeanManager.LOG_PREFIX, taskType));
            }

            Collection<TaskData> currentTasksData = taskRegistry.getTaskData(taskType);

            // A config marked for deletion that has no data is handed to updateTaskConfigRegistry
            // here, because the data loop below has nothing to visit; it is removed only if no
            // registered contexts remain.
            if (currentTasksData == null || currentTasksData.isEmpty()) {
                if (taskConfigMarkedForDelete != null) {
                    updateTaskConfigRegistry(taskConfig, true);
                }
            }

            if (currentTasksData != null) {
                for (TaskData taskData : currentTasksData) {
                    // if not marked for deletion, register it, else unregister it
                    if (taskConfigMarkedForDelete != null || taskDataMarkedforDeletion.contains(taskData)) {
                        unRegisterContext(taskConfig, taskData);
                    } else {
                        // read the config again: an earlier data item may have finished an update of it
                        registerContext(taskRegistry.getTaskConfig(taskType), taskData);
                    }
                }
            }
        }
    }

    private void registerContext(TaskConfig originalTaskConfig, TaskData taskData) {
        String taskType = originalTaskConfig.getTaskType();
        TaskConfig taskConfig = originalTaskConfig;
        TaskContext taskContext = null;
        try {

            TaskConfig taskConfigMarkedForUpdate = taskRegistry.getTaskConfigMarkedForUpdate(taskConfig.getTaskType());
            if (taskConfigMarkedForUpdate != null) {
                logger.info(String.format("[%s] taskType [%s] updated task config found ", BeanManager.LOG_PREFIX, taskType));
                taskConfig = taskConfigMarkedForUpdate;
            }

            int activeInstanceCount = taskConfig.getRunPolicy().getActiveTaskInstances();
            // With more than one active instance, each context gets a sequence from 1 to n, so 3
            // instances give sequences 1, 2 and 3; a count of 0 or 1 gives a single context with
            // no sequence.
            if (activeInstanceCount > 1) {
                for (int i = 1; i <= taskConfig.getRunPolicy().getActiveTaskInstances(); i++) {
                    taskContext = new TaskContext(taskData, taskConfig, i + "");
                    taskManager.register(taskContext);
                }

            } else {
                taskContext = new TaskContext(taskData, taskConfig);
                taskManager.register(taskContext);
            }

            // After registering under the updated config, contexts of the original config that the
            // new count does not cover are unregistered, and the registry entry is updated once
            // none remain.
            if (taskConfigMarkedForUpdate != null) {
                checkAndUnRegister(originalTaskConfig, taskConfigMarkedForUpdate, taskData, false);
            }
        } catch (Exception e) {
            logger.error(String.format("[%s] taskType [%s] Error while registering task ", BeanManager.LOG_PREFIX, taskType), e);
            // taskContext is null here if the failure came before any context was built, and is
            // otherwise the last one built; callExceptionHandler builds an unsequenced context for
            // the null case.
            if (taskRegistry.getTaskExceptionHandler() != null) {
                callExceptionHandler(taskContext, taskData, taskConfig, e);
            }
        }
    }

    private void unRegisterContext(TaskConfig taskConfig, TaskData taskData) {
        String taskType = taskConfig.getTaskType();
        TaskContext taskContext = null;
        try {
            // a single instance has no sequence (0 here), several are numbered 1..n
            for (int i = 0; i <= taskConfig.getRunPolicy().getActiveTaskInstances(); i++) {
                taskContext = new TaskContext(taskData, taskConfig, i == 0 ? null : i + "");

                // if this is the last task for this config and the task config is
                // marked for deletion, then remove the
                // config too
                taskManager.unRegister(taskContext, false);
            }

            // Once this data item's contexts are gone, any pending update or delete of the config
            // is settled through checkAndUnRegister; the delete case passes true so the config can
            // be removed when it has no contexts left.
            TaskConfig taskConfigMarkedForUpdate = taskRegistry.getTaskConfigMarkedForUpdate(taskConfig.getTaskType());
            if (taskConfigMarkedForUpdate != null) {
                checkAndUnRegister(taskConfig, taskConfigMarkedForUpdate, taskData, false);
            }

            TaskConfig taskConfigMarkedForDelete = taskRegistry.getTaskConfigMarkedForDelete(taskConfig.getTaskType());
            if (taskConfigMarkedForDelete != null) {
                checkAndUnRegister(taskConfig, taskConfigMarkedForDelete, taskData, true);
            }
        } catch (Exception e) {
            logger.error(String.format("[%s] taskType [%s] Error while unRegisterContext ", BeanManager.LOG_PREFIX, taskType), e);
            if (taskRegistry.getTaskExceptionHandler() != null) {
                callExceptionHandler(taskContext, taskData, taskConfig, e);
            }
        }
    }

    /**
     * Unregisters the contexts of originalTaskConfig that the new instance count does not keep.
     * For example, original 3 and new 1 unregisters sequences 3, 2 and 1 and keeps the unsequenced
     * one; original 1 and new 3 keeps sequence 1 and unregisters the unsequenced one; original 4
     * and new 2 unregisters 4, 3 and the unsequenced one. Only sequences up to the original count
     * are looked at.
     */
    private void checkAndUnRegister(TaskConfig originalTaskConfig, TaskConfig taskConfigMarkedForUpdate, TaskData taskData,
            boolean removeConfig) {
        int updateActiveInstancesCount = taskConfigMarkedForUpdate.getRunPolicy().getActiveTaskInstances();
        int originalActiveInstances = originalTaskConfig.getRunPolicy().getActiveTaskInstances();

        if (updateActiveInstancesCount != originalActiveInstances) {
            boolean found = false;
            // a single instance has no sequence (0 here), several are numbered 1..n: unregister the ones not wanted
            for (int i = originalActiveInstances; i >= 0; i--) {
                if (i == 0 ? updateActiveInstancesCount == 1 : updateActiveInstancesCount > 1 && i <= updateActiveInstancesCount) {
                    continue;
                }
                String taskId = TaskUtil.getTaskId(originalTaskConfig, taskData, i == 0 ? null : i + "");
                TaskContext taskContext = taskRegistry.getTaskContext(taskId);
                if (taskContext != null) {
                    found = true;
                    taskManager.unRegister(taskContext, false);
                }
            }
            // If any stale context was found, the registry is left alone this time, and the change
            // is applied on a later pass that finds none; when the counts are equal, it is applied
            // at once.
            if (!found) {
                updateTaskConfigRegistry(taskConfigMarkedForUpdate, removeConfig);
            }
        } else {
            updateTaskConfigRegistry(taskConfigMarkedForUpdate, removeConfig);
        }
    }

    private void updateTaskConfigRegistry(TaskConfig taskConfig, boolean removeConfig) {
        // Acquisition and release are paired through try/finally, so a failed remove or update
        // does not leave the config locked.
        LockUtil.acquireTaskConfigLock(taskConfig, "updateTaskConfigRegistry");
        try {
            // Removal happens only when it is asked for and the type has no registered contexts;
            // otherwise, even when removal was asked for, the config is written back with update.
            if (removeConfig && taskRegistry.getTaskContextsSize(taskConfig.getTaskType()) <= 0) {
                taskRegistry.removeTaskConfig(taskConfig.getTaskType());
            } else {
                taskRegistry.update(taskConfig);
            }

        } finally {
            LockUtil.releaseTaskConfigLock(taskConfig, "updateTaskConfigRegistry");
        }
    }

    private void callExceptionHandler(TaskContext taskContext, TaskData taskData, TaskConfig taskConfig, Exception e) {
        // Failures of the handler itself are logged and swallowed, so the registration pass
        // carries on with the next item.
        try {
            if (taskContext == null) {
                taskContext = new TaskContext(taskData, taskConfig);

            }
            taskRegistry.getTaskExceptionHandler().onError(taskContext, e);
        } catch (Exception t) {
            logger.error(String.format("[%s] taskType [%s] Error while calling exception handler onError", BeanManager.LOG_PREFIX,
                    taskConfig.getTaskType()), t);
        }
    }

    @Override
    public void onError(TaskContext context, Throwable t) {
        String taskId = context != null ? context.getTaskId() : "";
        logger.error("Error in RegistartionDataTaskLoader. taskId =" + taskId, t);
    }

    @Override
    public void stop(TaskContext context) {
        // Only logs; the isRunning flag is cleared by start itself.
        logger.debug("stop called, taskId = " + context.getTaskId());
    }

    private void createDataLoaderTask() {

        try {
            // Synchronized so that the check of dataLoaderRegistered and its setting happen
            // together.
            synchronized (this) {
                if (dataLoaderRegistered) {
                    return;
                }
                logger.debug(String.format("[%s] Scheduling tasks data scheduler ", BeanManager.LOG_PREFIX));
                // The scheduler's run interval comes from a property in milliseconds and is cut to
                // whole seconds by integer division, so 30000 gives 30 and 1500 gives 1.
                ITaskRunPolicy runPolicy = new TaskRunPolicy.TaskRunPolicyBuilder(TaskScope.APPLICATION_INSTANCE)
                        .setRunIntervalInSeconds(BeanManager.getIntProperty(BeanManager.DATALOAD_SCHEUDLER_RUNINTERVAL_MS_KEY) / 1000).build();
                TaskConfig registrationTaskConfig = new TaskConfig.TaskConfigBuilder(BeanManager.LE_SYSTEM_TASKS_PREFIX + "RegistrationDataScheduler",
                        "com.syratec.core.task.spec.server.impl.RegistrationDataLoaderTask", runPolicy).build();

                Set<TaskData> tasksData = new HashSet<>();
                tasksData.add(new TaskData.TaskDataBuilder().build());
                taskRegistrationManager.register(registrationTaskConfig, tasksData);
                dataLoaderRegistered = true;
            }
        } catch (Exception e) {
            logger.error(String.format("[%s] Error while scheduling task data loader", BeanManager.LOG_PREFIX), e);
        }

    }
}
