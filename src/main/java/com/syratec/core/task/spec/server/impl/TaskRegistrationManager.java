/*
 * Registers task types and their task data into a registry shared by the process, starting the
 * shared beans on first use. start() holds a class-wide lock and uses a static flag, so the bean
 * setup runs once per JVM, and later managers only pick up the existing registry. Each changing
 * method first checks its arguments and calls checkInitialized. It then looks up the config under
 * this instance's monitor and makes the change while holding a per-config lock from LockUtil.
 * Unregistering and changing the active instance count do not remove or replace anything directly;
 * they only record deletion or update marks in the registry.
 */
package com.syratec.core.task.spec.server.impl;

import com.syratec.core.task.spec.client.ITaskExceptionHandler;
import com.syratec.core.task.spec.server.ITaskRegistrationManager;
import com.syratec.core.task.spec.server.ITaskRegistry;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskRegistrationManager implements ITaskRegistrationManager {

    private Logger logger = LogManager.getLogger(TaskRegistrationManager.class);

    /**
     * Stays null until start() has run, and checkInitialized takes null to mean "not started yet".
     */
    private ITaskRegistry registry;
    /**
     * Flag to check for initialization to be done once.
     */
    private static boolean initialized;

    /**
     * properties used to create the dependencies.
     */
    private Properties properties;

    /**
     * Tag name for this registration manager
     */
    private String tagName;

    /**
     * The fields are assigned before the tag check, so a null or empty tag still throws. The
     * properties are not checked here and are only used if this manager is the first to start in
     * the JVM.
     */
    public TaskRegistrationManager(String tagName, Properties properties) {
        this.tagName = tagName;
        this.properties = properties;
        if (this.tagName == null || this.tagName.isEmpty()) {
            throw new IllegalArgumentException("AppName cannot be null/empty");
        }
    }


    @Override
    /**
     * creates beans, initialize them and starts
     */
    public void start() {
        // The lock is on the class rather than the instance because the initialized flag is
        // static; two managers starting at the same time would otherwise both create the
        // dependencies.
        synchronized (TaskRegistrationManager.class) {
            // A later manager's properties are ignored here; it shares the beans built from the
            // first manager's properties.
            if (initialized) {
                // the node runs already: this manager works on it too
                registry = BeanManager.getTaskRegistry();
                return;
            }
            BeanManager.instance.createDependencies(this, properties);
            BeanManager.instance.start();
            registry = BeanManager.getTaskRegistry();
            // The flag is set only after createDependencies and start both return; if either
            // throws, the next call to start tries the whole setup again.
            initialized = true;
        }
    }

    @Override
    /**
     * This used when tasks config are available. Tasks data is supplied by the task data loader.
     */
    public void register(TaskConfig taskConfig) {

        if (taskConfig == null) {
            throw new IllegalArgumentException("taskConfig cannot be null");
        }
        // This overload requires a data loader, while the two-argument overload rejects one, so a
        // config is registered through only one of the two paths.
        if (taskConfig.getTaskDataLoader() == null) {
            throw new IllegalArgumentException("taskDataLoader cannot be null");

        }
        logger.info(String.format("[%s] Recevied taskConfig for taskType [%s]", BeanManager.LOG_PREFIX, taskConfig.getTaskType()));


        checkInitialized();

        // Task types with the system prefix are reserved and are rejected before any lock is
        // taken.
        if (TaskUtil.isSystemTask(taskConfig.getTaskType())) {
            throw new TaskRuntimeException("Cannot have system task prefix. TaskType =" + taskConfig.getTaskType());
        }

        // The check and the add run under one monitor, so two threads registering the same type
        // through this manager cannot both see no config and both add it.
        synchronized (this) {
            // The deletion check runs first, so a type that is still marked for deletion fails
            // with that message rather than with "already registered".
            checkIfTaskTypeMarkedForDeletion(taskConfig);
            if (registry.getTaskConfig(taskConfig.getTaskType()) != null) {
                logger.debug(String.format("[%s] Task config already registered for taskType [%s] ", BeanManager.LOG_PREFIX, taskConfig.getTaskType()));
                throw new TaskRuntimeException("Already registered. TaskType =" + taskConfig.getTaskType());
            } else {
                registry.add(taskConfig);
            }
        }

    }

    @Override
    /**
     * used to register task config and tasks data in single place.
     * This used when tasks config/data are both available at registration.
     */
    public void register(TaskConfig taskConfig, Set<TaskData> tasksData) {

        if (taskConfig == null) {
            throw new IllegalArgumentException("taskConfig cannot be null");
        }
        if (taskConfig.getTaskDataLoader() != null) {
            throw new IllegalArgumentException("taskDataLoader cannot be used with this register operation");
        }
        logger.info(String.format("[%s] Recevied taskConfig for taskType [%s]", BeanManager.LOG_PREFIX, taskConfig.getTaskType()));


        checkInitialized();

        synchronized (this) {
            checkIfTaskTypeMarkedForDeletion(taskConfig);
            if (registry.getTaskConfig(taskConfig.getTaskType()) != null) {
                logger.debug(String.format("[%s] Task config already registered for taskType [%s] ", BeanManager.LOG_PREFIX, taskConfig.getTaskType()));
                throw new TaskRuntimeException("Already registered. TaskType =" + taskConfig.getTaskType());
            } else {
                registry.add(taskConfig);
                // The config is already in the registry at this point. If adding the data fails,
                // both the data and the config are removed before rethrowing, so the type ends up
                // unregistered and the call can be retried.
                try {
                    logger.debug(String.format("[%s] taskType [%s] Adding tasks data ", BeanManager.LOG_PREFIX, taskConfig.getTaskType()));
                    registry.updateTaskData(taskConfig.getTaskType(), tasksData, false);
                } catch (Exception e) {
                    logger.error(String.format("[%s] taskType [%s] Error while adding task data", BeanManager.LOG_PREFIX, taskConfig.getTaskType()), e);
                    registry.removeTaskData(taskConfig.getTaskType());
                    registry.removeTaskConfig(taskConfig.getTaskType());
                    throw e;
                }
            }
        }
    }

    @Override
    public void registerTaskData(String taskType, Set<TaskData> tasksData) {
        logger.info("{} Recevied tasksData for taskType {}", BeanManager.LOG_PREFIX, taskType);

        if (taskType == null || taskType.isEmpty()) {
            throw new IllegalArgumentException("tasktype cannot be null/empty");

        }

        if (tasksData == null || tasksData.isEmpty()) {
            throw new IllegalArgumentException("tasksData cannot be null/empty");
        }
        if (TaskUtil.isSystemTask(taskType)) {
            throw new TaskRuntimeException("System task cannot be modified. TaskType =" + taskType);
        }

        checkInitialized();

        TaskConfig taskConfig = null;
        // Only the lookup runs under the instance monitor. The data update itself runs under the
        // per-config lock, so a slow update for one type does not hold up registrations of other
        // types.
        synchronized (this) {
            taskConfig = registry.getTaskConfig(taskType);
            if (taskConfig == null) {
                logger.warn(String.format("[%s] taskType [%s] is either Un-registered/does not exist ", BeanManager.LOG_PREFIX, taskType));
                throw new TaskRuntimeException("TaskType is not registered. TaskType= " + taskType);
            }
        }

        // The deletion check runs after the lock is taken, so unRegister(taskType), which marks
        // under the same lock, cannot mark the type between the check and the data update.
        LockUtil.acquireTaskConfigLock(taskConfig, "registerTaskData-tasksData");
        try {
            checkIfTaskTypeMarkedForDeletion(taskConfig);
            logger.info(String.format("[%s] taskType [%s] Adding tasks data ", BeanManager.LOG_PREFIX, taskConfig.getTaskType()));
            registry.updateTaskData(taskConfig.getTaskType(), tasksData, false);
        } catch (Exception e) {
            logger.error(String.format("[%s] taskType [%s] Error while updateTaskData", BeanManager.LOG_PREFIX, taskConfig.getTaskType()), e);
            throw e;
        } finally {
            LockUtil.releaseTaskConfigLock(taskConfig, "registerTaskData-tasksData");
        }
    }


    @Override
    public void unRegister(String taskType, Set<TaskData> tasksData) {
        logger.info("{} Recevied unRegister tasksData for taskType {}", BeanManager.LOG_PREFIX, taskType);

        if (taskType == null || taskType.isEmpty()) {
            throw new IllegalArgumentException("tasktype cannot be null/empty");

        }

        if (tasksData == null || tasksData.isEmpty()) {
            throw new IllegalArgumentException("tasksData cannot be null/empty");
        }
        if (TaskUtil.isSystemTask(taskType)) {
            throw new TaskRuntimeException("System task cannot be unregistered. TaskType =" + taskType);
        }

        checkInitialized();

        TaskConfig taskConfig = null;
        synchronized (this) {
            taskConfig = registry.getTaskConfig(taskType);
            if (taskConfig == null) {
                logger.debug(String.format("[%s] taskType [%s] is either un-registered/does not exist ", BeanManager.LOG_PREFIX, taskType));
                // Unlike registerTaskData, an unknown type is not an error here; the call logs and
                // returns.
                return;
            }
        }

        // This check runs before the per-config lock is taken, so the type can still be marked for
        // deletion after the check passes.
        checkIfTaskTypeMarkedForDeletion(taskConfig);
        LockUtil.acquireTaskConfigLock(taskConfig, "unRegister-tasksData");
        try {

            logger.info(String.format("[%s] taskType [%s] Number of task data to be marked for deletion [%d] ", BeanManager.LOG_PREFIX, taskType, tasksData.size()));

            // Each entry is marked on its own. If one call throws, the entries marked before it
            // stay marked and the exception is rethrown.
            for (TaskData taskData : tasksData) {

                logger.debug(String.format("[%s] taskType [%s] Task data marked for deletion [%s] ", BeanManager.LOG_PREFIX, taskType, taskData));

                registry.markForDeletion(taskType, taskData);
            }
        } catch (Exception e) {
            logger.error(String.format("[%s] taskType [%s] Error while unregister task data", BeanManager.LOG_PREFIX, taskConfig.getTaskType()), e);
            throw e;
        } finally {
            LockUtil.releaseTaskConfigLock(taskConfig, "unRegister-tasksData");
        }
    }

    /**
     * Takes the instance monitor again; the lock is reentrant, so calls from inside the
     * synchronized blocks of the register methods do not block.
     */
    private void checkIfTaskTypeMarkedForDeletion(TaskConfig taskConfig) {
        synchronized (this) {
            if (registry.getTaskConfigMarkedForDelete(taskConfig.getTaskType()) != null) {
                logger.error(String.format("[%s] TaskType is marked for deletion. taskType [%s] ", BeanManager.LOG_PREFIX, taskConfig.getTaskType()));
                throw new TaskRuntimeException("TaskType is marked for deletion. TaskType= " + taskConfig.getTaskType());
            }
        }
    }

    /**
     * Register exception handler
     */
    @Override
    public void registerExceptionHandler(ITaskExceptionHandler exceptionHandler) {
        checkInitialized();
        registry.addExceptionHandler(exceptionHandler);
    }

    @Override
    /**
     * marks the taskType for deletion.
     */
    public void unRegister(String taskType) {
        logger.info("{} Recevied unRegister for taskType {}", BeanManager.LOG_PREFIX, taskType);

        if (taskType == null || taskType.isEmpty()) {
            throw new IllegalArgumentException("taskType cannot be null/empty");

        }
        if (TaskUtil.isSystemTask(taskType)) {
            throw new TaskRuntimeException("System task cannot be unregistered. TaskType =" + taskType);
        }

        checkInitialized();

        TaskConfig taskConfig = null;
        synchronized (this) {
            taskConfig = registry.getTaskConfig(taskType);
            if (taskConfig == null) {
                logger.debug(String.format("[%s] taskType [%s] is either un-registered/does not exist ", BeanManager.LOG_PREFIX, taskType));
                return;
            }
        }

        // The lock keeps this marking from interleaving with data updates or unregistrations that
        // hold the same config lock.
        LockUtil.acquireTaskConfigLock(taskConfig, "unRegister-taskType");
        try {
            // Makes a repeated unRegister harmless, because a type that is already marked is not
            // marked again.
            if (registry.getTaskConfigMarkedForDelete(taskType) != null) {
                return;
            }

            logger.info(String.format("[%s] taskType [%s] Marked for deletion  ", BeanManager.LOG_PREFIX, taskConfig.getTaskType()));
            registry.markForDelete(taskConfig);
        } finally {
            LockUtil.releaseTaskConfigLock(taskConfig, "unRegister-taskType");
        }


    }

    /**
     * Any operation that calls this starts the shared beans lazily, so callers do not have to call
     * start() first.
     */
    private void checkInitialized() {
        if (registry == null) {
            start();
        }
    }

    @Override
    public void updateActiveInstances(String taskType, int activeInstances) {
        logger.info("{} Recevied updateActiveInstances for taskType {}", BeanManager.LOG_PREFIX, taskType);

        if (taskType == null || taskType.isEmpty()) {
            throw new IllegalArgumentException("taskType cannot be null/empty");

        }
        checkInitialized();
        // Unlike the other lookups, this one is not taken under the instance monitor.
        TaskConfig taskConfig = registry.getTaskConfig(taskType);
        if (taskConfig == null) {
            throw new TaskRuntimeException("Task Config is not found for this taskType = " + taskType);
        }
        LockUtil.acquireTaskConfigLock(taskConfig, "updateActiveInstances");
        try {
            checkIfTaskTypeMarkedForDeletion(taskConfig);
            // While an update is still pending, a new count is silently dropped. For example, if a
            // call asking for 3 has not yet been applied, a later call asking for 5 returns
            // without recording anything.
            if (registry.getTaskConfigMarkedForUpdate(taskType) != null) {
                return;
            }

            logger.info(String.format("[%s] taskType [%s] Change active instances from [%d] to [%d] ", BeanManager.LOG_PREFIX,
                    taskConfig.getTaskType(), taskConfig.getRunPolicy().getActiveTaskInstances(), activeInstances
            ));


            // Builds a new run policy and config from the current ones, with only the active
            // instance count changed. The new config is stored as a pending update, not as the
            // registered config.
            TaskRunPolicy.TaskRunPolicyBuilder taskRunPolicyBuilder = new TaskRunPolicy.TaskRunPolicyBuilder((TaskRunPolicy) taskConfig.getRunPolicy());
            taskRunPolicyBuilder.setActiveInstances(activeInstances);

            TaskConfig.TaskConfigBuilder taskConfigBuilder = new TaskConfig.TaskConfigBuilder(taskConfig);
            taskConfigBuilder.setTaskRunPolicy(taskRunPolicyBuilder.build());

            registry.markForUpdate(taskConfigBuilder.build());
        } finally {
            LockUtil.releaseTaskConfigLock(taskConfig, "updateActiveInstances");
        }
    }

    @Override
    public Collection<TaskData> getTaskData(String taskType) {
        // Reads straight from the registry without calling checkInitialized, so it depends on
        // start() or another initializing call having run first.
        return registry.getTaskData(taskType);
    }

    @Override
    public TaskConfig getTaskConfig(String taskType) {
        return registry.getTaskConfig(taskType);
    }


    @Override
    public String getTagName() {
        return this.tagName;
    }
}
