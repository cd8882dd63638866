/*
 * Coordinates task leadership on this application instance: contexts are registered in a shared
 * registry, and a per-context LeaderTaskMonitor decides under the task execution lock whether this
 * instance should evict, elect, refresh or keep leadership, publishing each outcome as a
 * LeaderEvent to the task event listener. start() pulls collaborators from BeanManager, creates
 * the node health and registration system tasks through register(), starts the load balancer, and
 * schedules the periodic monitors and stats logging on the system scheduled executor. Scheduled
 * sweeps fan out one LeaderTaskMonitor per context onto the system executor. unRegister, shutdown
 * and the domain enable/disable calls reuse the same monitor, so their state changes pass through
 * handleActiveInstances. A volatile shutdown flag is read by register and by the monitors: once
 * set, new contexts are ignored, sweeps stop and running leaders are evicted.
 */
package com.syratec.core.task.spec.server.impl;

import com.syratec.core.task.spec.client.ITaskRunPolicy;
import com.syratec.core.task.spec.client.TaskScope;
import com.syratec.core.task.spec.server.ILeaderElectionProvider;
import com.syratec.core.task.spec.server.ITaskEventListener;
import com.syratec.core.task.spec.server.ITaskManager;
import com.syratec.core.task.spec.server.ITaskRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskManager implements ITaskManager {

    private static final Logger LOG = LogManager.getLogger(TaskManager.class);

    /**
     * Collaborators are only assigned in start(), so every method here assumes start() has already
     * run; before that they are null.
     */
    private ITaskRegistry registry;
    private ThreadPoolUtil threadPoolUtil;
    private ILeaderElectionProvider leClient;
    private ITaskEventListener taskEventListener;
    private TaskLoadBalancer taskLoadBalancer;

    /**
     * Guard flags so each system task is created at most once; registrationTaskCreated is checked
     * and set inside synchronized(this).
     */
    private boolean registrationTaskCreated;
    private boolean nodeHealthTaskCreated;
    /**
     * Volatile because it is written by shutdown() and read from pool threads running the
     * monitors.
     */
    private volatile boolean shutdown;

    @Override
    public void start() {
        // The collaborators must be assigned before createNodeHealthTask, because registration
        // reads registry and threadPoolUtil, and for the node health type also leClient.
        registry = BeanManager.getTaskRegistry();
        threadPoolUtil = BeanManager.getThreadPoolUtil();
        leClient = BeanManager.getLeClient();
        taskEventListener = BeanManager.getTaskLifeCycleManager();

        // The node health task goes through register() like any other context, which makes it the
        // type that registerWithLE hands to the leader election client and heart beats; failures
        // are logged inside and do not stop start().
        createNodeHealthTask();

        // The node health monitor queued above never reaches doCapacityChecks, since its scope is
        // APPLICATION_INSTANCE and handleActiveInstances returns before that step, so assigning
        // the balancer only here does not leave it null on that path.
        taskLoadBalancer = BeanManager.getTaskLoadBalancer();
        taskLoadBalancer.start();

        createRegistrationTask();
        // The leader sweep starts with zero delay, so every registered context, including both
        // system tasks, is checked right away.
        startLeaderMonitor();
        startStatsPrinter();
    }

    /**
     * Serialises registration per task config through the config lock; the shutdown check comes
     * first so no lock is taken and nothing is registered once shutdown() has run.
     */
    @Override
    public void register(TaskContext taskContext) {

        if (shutdown) {
            LOG.info("{} taskType {} shutdown in inprogress {} ", BeanManager.LOG_PREFIX, taskContext.getTaskType(),
                    taskContext.getTaskData());
            return;
        }

        LockUtil.acquireTaskConfigLock(taskContext.getTaskConfig(), "Add task context");
        try {
            registerContext(taskContext);
        } finally {
            LockUtil.releaseTaskConfigLock(taskContext.getTaskConfig(), "Add task context");
        }

    }

    /**
     * Deletion is two-phase: the registry's context is only flagged here under the config lock,
     * and the eviction and removal happen in handleActiveInstances under the execution lock. An
     * unknown task id is ignored.
     */
    @Override
    public void unRegister(TaskContext taskContext, boolean sync) {
        LockUtil.acquireTaskConfigLock(taskContext.getTaskConfig(), "Mark task context for deletion");

        // Declared outside the try so the flagged context can still be monitored after the config
        // lock is released.
        TaskContext registryContext = null;

        try {
            registryContext = registry.getTaskContext(taskContext.getTaskId());

            if (registryContext != null) {
                LOG.info(String.format("[%s] taskType [%s] Mark task context for deletion [%s] ",
                        BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskData()));
                registryContext.setMarkForDeletion(true);
            }
        } finally {
            LockUtil.releaseTaskConfigLock(taskContext.getTaskConfig(), "mark task context for deletion");
        }

        // The monitor runs only after the config lock is released, so that lock is not held while
        // handleActiveInstances takes the execution lock.
        if (registryContext != null) {
            // Check leader task
            if (sync) {
                // With sync the removal pass completes on the caller's thread before unRegister
                // returns, and run()'s shutdown check is skipped.
                new LeaderTaskMonitor(registryContext).handleActiveInstances();
                return;
            }

            threadPoolUtil.getSystemExecutorService().execute(new LeaderTaskMonitor(registryContext));
        }
    }

    /**
     * Called with the config lock held. A new task id is added to the registry; an existing one is
     * re-registered only while its state is still UNKNOWN, which lets the monitor retry a
     * registration that failed earlier.
     */
    private void registerContext(TaskContext taskContext) {

        TaskContext registryContext = registry.getTaskContext(taskContext.getTaskId());

        if (registryContext == null) {
            LOG.debug(String.format("[%s] taskType [%s] Adding task context [%s] ", BeanManager.LOG_PREFIX,
                    taskContext.getTaskType(), taskContext.getTaskData()));
            registry.add(taskContext);
        } else {

            // Already registered and its state is known
            if (registryContext.getTaskState().getStatusFlag().get() != TaskState.UNKNOWN) {
                return;
            }

            LOG.debug(String.format("[%s] taskType [%s] Already Registered for [%s] but the task state is Unknown ",
                    BeanManager.LOG_PREFIX, taskContext.getTaskType(), registryContext.getTaskData()));
        }


        // setReadyOnlyIfUnknown is reached only if registerWithLE did not throw; on failure the
        // state stays as it was, e.g. UNKNOWN for a new context, and the monitor's UNKNOWN branch
        // calls register again on its next pass.
        try {
            registerWithLE(taskContext);
            taskContext.getTaskState().setReadyOnlyIfUnknown();
        } catch (Exception e) {
            LOG.error(String.format("[%s] taskType [%s] taskInstanceId=[%s] Error while registering task context",
                    BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskInstanceId()), e);
        }

        // The monitor is given the context the registry holds for this id, which is the one just
        // added or, on re-registration, the one already stored.
        threadPoolUtil.getSystemExecutorService().execute(new LeaderTaskMonitor(registry.getTaskContext(taskContext.getTaskId())));
    }

    /**
     * synchronized(this) makes the check and set of registrationTaskCreated atomic, so concurrent
     * callers create the registration task once.
     */
    private void createRegistrationTask() {
        synchronized (this) {
            if (!registrationTaskCreated) {

                // The property is in milliseconds and the policy takes seconds; integer division
                // truncates, e.g. 30000 gives 30 and 1500 gives 1.
                ITaskRunPolicy runPolicy = new TaskRunPolicy.TaskRunPolicyBuilder(TaskScope.APPLICATION_INSTANCE)
                        .setRunIntervalInSeconds(
                                BeanManager.getIntProperty(BeanManager.REGISTARTION_TASK_RUNINTERVAL_MS_KEY) / 1000)
                        .build();

                TaskConfig registrationTaskConfig = new TaskConfig.TaskConfigBuilder(BeanManager.LE_SYSTEM_TASKS_PREFIX + "RegistrationTask",
                        "com.syratec.core.task.spec.server.impl.RegistrationTask", runPolicy).build();

                // The config and an empty TaskData under its type are put in the registry before
                // register(), so the type and its data are already known when the context is
                // added.
                registry.add(registrationTaskConfig);

                registry.add(registrationTaskConfig.getTaskType(), new TaskData.TaskDataBuilder().build());

                TaskContext taskContext = new TaskContext(new TaskData.TaskDataBuilder().build(), registrationTaskConfig);

                // call register instead of rebalance so the task monitor is done
                register(taskContext);
                // Set only if register() returns without throwing; registration errors inside
                // registerContext are logged there rather than thrown.
                registrationTaskCreated = true;
            }
        }
    }

    /**
     * Same steps as createRegistrationTask with a default run policy and no synchronization; any
     * exception is logged so start() continues, and the flag then stays false.
     */
    private void createNodeHealthTask() {
        try {
            if (!nodeHealthTaskCreated) {

                ITaskRunPolicy runPolicy = new TaskRunPolicy.TaskRunPolicyBuilder(TaskScope.APPLICATION_INSTANCE).build();

                TaskConfig nodeHealthTaskConfig = new TaskConfig.TaskConfigBuilder(BeanManager.getNodeHealthTaskType(),
                        "com.syratec.core.task.spec.server.impl.NodeHealthTask", runPolicy).build();

                registry.add(nodeHealthTaskConfig);

                registry.add(nodeHealthTaskConfig.getTaskType(), new TaskData.TaskDataBuilder().build());

                TaskContext taskContext = new TaskContext(new TaskData.TaskDataBuilder().build(), nodeHealthTaskConfig);

                // call register instead of rebalance so the task monitor is done
                register(taskContext);
                nodeHealthTaskCreated = true;
            }
        } catch (Exception e) {
            LOG.error("Error while registering NodeHealthTask", e);
        }
    }

    /**
     * Only the node health task type is registered with the leader election client and given a
     * heart beat; for any other type this does nothing and registerContext simply marks the
     * context ready.
     */
    private void registerWithLE(TaskContext taskContext) {
        if (taskContext.getTaskType().equals(BeanManager.getNodeHealthTaskType())) {
            LOG.debug("{} taskType {} Register with LE {} ", BeanManager.LOG_PREFIX, taskContext.getTaskType(),
                    taskContext.getTaskData());
            leClient.register(taskContext);

            scheduleHeartBeat(BeanManager.getHeartBeatScheduledTimeInSeoncds(), taskContext,
                    threadPoolUtil.getSystemScheduledExecutorService());
        }
    }

    /**
     * Heart beats start immediately and repeat every interval seconds on the given scheduler, and
     * are scheduled only when the leader election client asks for them.
     */
    public void scheduleHeartBeat(int interval, final TaskContext taskContext,
            ScheduledExecutorService scheduledExecutorService) {
        // scheduleHeartBeat only if needed for implmentation
        if (leClient.isHeartBeatMessageRequired()) {
            scheduledExecutorService.scheduleAtFixedRate(() -> {
                // Exceptions are caught inside the task because a ScheduledExecutorService
                // suppresses all later runs of a periodic task once one run throws.
                try {
                    // Only send heart beats once the task state is known
                    if (taskContext.getTaskState().getStatusFlag().get() != TaskState.UNKNOWN) {
                        LOG.debug(String.format("[%s] taskType [%s], taskId=[%s] Sending heart beat ",
                                BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskInstanceId()));
                        leClient.sendHeartBeat(taskContext);
                    }

                } catch (Exception e) {
                    LOG.error(String.format("[%s] taskType [%s] taskInstanceId=[%s] Error Sending HeartBeat",
                            BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskInstanceId()), e);
                }
            }, 0, interval, TimeUnit.SECONDS);

        }
    }

    private void startStatsPrinter() {
        // This interval is read in seconds, unlike the monitor intervals below, which are in
        // milliseconds.
        threadPoolUtil.getSystemScheduledExecutorService().scheduleAtFixedRate(new LogStats(), 0, BeanManager.getIntProperty(BeanManager.LOG_STATS_RUN_INTERVAL_SECONDS), TimeUnit.SECONDS);
    }

    private void startLeaderMonitor() {
        // Each sweep only queues per-context monitors on the system executor, so it returns
        // quickly regardless of how long the individual checks take.
        threadPoolUtil.getSystemScheduledExecutorService().scheduleAtFixedRate(new LeaderTasksMonitor(), 0, BeanManager.getIntProperty(BeanManager.TASK_LEADERMONITOR_INTERVAL_MS_KEY), TimeUnit.MILLISECONDS);

        // Health checking is optional; doHealthCheck reads the same property again, so a health
        // pass does nothing when the property reads false at that moment.
        if (BeanManager.getBooleanProperty(BeanManager.TASK_CHECKSTATUS_ENABLED_KEY)) {
            LOG.info("{} ITask.checkStatus() enabled ", BeanManager.LOG_PREFIX);
            threadPoolUtil.getSystemScheduledExecutorService()
                    .scheduleAtFixedRate(new TasksHealthMonitor(), 0, BeanManager.getIntProperty(BeanManager.TASK_CHECKSTATUS_INTERVAL_MS_KEY), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The public eviction evicts at the election client only when this instance is the leader; it
     * returns false for an unknown id or when eviction throws.
     */
    @Override
    public boolean evictLeaderForTask(String taskId, String reason) {
        TaskContext taskContext = registry.getTaskContext(taskId);

        if (taskContext == null) {
            LOG.info(String.format("[%s]  taskId=[%s] Task Context does not exist for the taskId", BeanManager.LOG_PREFIX, taskId));
            return false;
        }
        return evictLeaderForTask(taskContext, true, reason);
    }

    /**
     * Refresh applies only to a running context: a LeaderEvent naming this instance with
     * refreshIfLeader set goes to the listener, then a monitor pass is queued. Returns false when
     * the id is unknown or the task is not running.
     */
    @Override
    public boolean refreshLeaderTask(String taskId) {
        TaskContext taskContext = registry.getTaskContext(taskId);
        if (taskContext == null) {
            LOG.debug("{}  taskId={} Task Context does not exist for the taskId", BeanManager.LOG_PREFIX, taskId);
            return false;
        }

        if (taskContext.getTaskState().isRunning()) {
            LeaderEvent leaderEvent = new LeaderEvent(taskContext, taskContext.getTaskInstanceId());
            leaderEvent.setRefreshIfLeader(true);
            taskEventListener.onEvent(leaderEvent);

            threadPoolUtil.getSystemExecutorService().execute(new LeaderTaskMonitor(taskContext));
            return true;
        }

        return false;

    }

    /**
     * The listener always gets a LeaderEvent with a null leader id first, so this instance gives
     * up the task locally before the election client is told.
     */
    private boolean evictLeaderForTask(TaskContext taskContext, boolean evictOnlyIfLeader, String evictReason) {

        if (taskContext != null) {

            // isLeader is captured before the listener event, since that event may change the task
            // state.
            boolean isLeader = taskContext.getTaskState().isLeader();

            LOG.info("{} taskType {} taskInstanceId={} Evicting leader, isLeader={}, evictReason={}",
                    BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskInstanceId(), isLeader, evictReason);
            try {
                taskEventListener.onEvent(new LeaderEvent(taskContext, null, evictReason));

                // APPLICATION_INSTANCE tasks are never elected (handleActiveInstances makes this
                // instance their leader directly), so only the local event is sent. For other
                // scopes, evictOnlyIfLeader true evicts at the client only when isLeader was true;
                // false evicts regardless.
                if (taskContext.getTaskConfig().getRunPolicy().getScope() != TaskScope.APPLICATION_INSTANCE) {
                    if (evictOnlyIfLeader) {
                        if (isLeader) {
                            leClient.evictLeader(taskContext);
                        }
                    } else {
                        leClient.evictLeader(taskContext);
                    }
                } else {
                    LOG.debug("{} taskType {} taskInstanceId={} APPLICATION_INSTANCE eviction is not required",
                            BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskInstanceId());
                }
            } catch (Exception e) {
                LOG.error(String.format("[%s] taskType [%s] taskInstanceId=[%s] Error while evicting leader",
                        BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskInstanceId()), e);

                // false tells handleActiveInstances not to remove a deleted context, so the
                // flagged context is tried again on the next pass.
                return false;
            }

        }

        // A null context also yields true.
        return true;

    }

    /**
     * Periodic stats logger; the isRunning flag makes a run return at once while an earlier run of
     * the same instance has not finished.
     */
    class LogStats implements Runnable {
        private boolean isRunning;

        @Override
        public void run() {

            synchronized (this) {
                if (isRunning) {
                    LOG.debug(String.format("[%s] LogStats is running when scheduler invoked", BeanManager.LOG_PREFIX));
                    return;
                }

                isRunning = true;
            }
            logStats();
        }

        private void logStats() {
            // The timestamped id ties together all lines logged by one run.
            String id = "leStat:" + System.currentTimeMillis();
            try {
                int totalLeaderCount = 0;
                for (String taskType : registry.getTaskTypes()) {
                    LOG.info(String.format("[%s] [%s] taskType = [%s] capacity =[%d]", BeanManager.LOG_PREFIX,
                            id, taskType, registry.getActiveTaskCount(taskType)));

                    // System tasks are not counted
                    if (TaskUtil.isSystemTask(taskType)) {
                        continue;
                    }

                    // Only non-system types add to the total; e.g. two types with active counts 2
                    // and 3 plus any system type give total capacity 5.
                    totalLeaderCount = totalLeaderCount + registry.getActiveTaskCount(taskType);

                    for (TaskContext taskContext : registry.getTaskContexts(taskType)) {
                        if (taskContext.getTaskState().isRunning()) {
                            LOG.info(String.format("[%s] [%s] taskType = [%s] [%s] is leader",
                                    BeanManager.LOG_PREFIX, id, taskType, taskContext.getTaskId()));
                        }
                    }
                }

                LOG.info(String.format("[%s] [%s] total capacity =[%d]", BeanManager.LOG_PREFIX, id, totalLeaderCount));

            } catch (Exception e) {
                LOG.error(String.format("[%s] [%s] Error while logging stats", BeanManager.LOG_PREFIX, id), e);
            } finally {
                // Cleared in finally so an exception does not leave every later run skipped.
                isRunning = false;
            }

        }
    }

    /**
     * Periodic sweep that queues one LeaderTaskMonitor for every registered context; after
     * shutdown it logs and does nothing.
     */
    class LeaderTasksMonitor implements Runnable {
        private boolean isRunning;

        @Override
        public void run() {

            synchronized (this) {
                if (isRunning) {
                    LOG.debug(String.format("[%s] Tasks monitor is running when scheduler invoked",
                            BeanManager.LOG_PREFIX));
                    return;
                }

                isRunning = true;
            }

            try {

                if (shutdown) {
                    LOG.info("{} Shutdown initiated", BeanManager.LOG_PREFIX);
                    return;
                }

                // Contexts are collected first and dispatched afterwards, so no monitor queued by
                // this sweep starts while the registry is still being iterated.
                List<TaskContext> allTaskContexts = new ArrayList<>();

                for (String taskType : registry.getTaskTypes()) {
                    for (TaskContext taskContext : registry.getTaskContexts(taskType)) {
                        allTaskContexts.add(taskContext);
                    }
                }

                for (TaskContext taskContext : allTaskContexts) {
                    threadPoolUtil.getSystemExecutorService().execute(new LeaderTaskMonitor(taskContext));
                }
            } catch (Exception e) {
                LOG.error(String.format("[%s]  Error while monitoring task", BeanManager.LOG_PREFIX), e);
            } finally {
                isRunning = false;
            }
        }
    }

    /**
     * Sweep for the optional status checks: only contexts currently leading are queued, with
     * doHealthCheck set so the monitor calls doHealthCheck instead of doCapacityChecks.
     */
    class TasksHealthMonitor implements Runnable {
        private boolean isRunning;

        @Override
        public void run() {

            synchronized (this) {
                if (isRunning) {
                    LOG.debug(String.format("[%s] Tasks health monitor is running when scheduler invoked",
                            BeanManager.LOG_PREFIX));
                    return;
                }

                isRunning = true;
            }

            try {
                List<TaskContext> allTaskContexts = new ArrayList<>();

                for (String taskType : registry.getTaskTypes()) {
                    for (TaskContext taskContext : registry.getTaskContexts(taskType)) {
                        allTaskContexts.add(taskContext);
                    }
                }

                for (TaskContext taskContext : allTaskContexts) {

                    // Only leader tasks are health checked
                    if (!taskContext.getTaskState().isLeader()) {
                        continue;
                    }

                    threadPoolUtil.getSystemExecutorService().execute(new LeaderTaskMonitor(taskContext, true));
                }
            } catch (Exception e) {
                LOG.error(String.format("[%s]  Error while health monitoring task", BeanManager.LOG_PREFIX), e);
            } finally {
                isRunning = false;
            }
        }
    }

    /**
     * Runs one decision pass for one context; the same class serves the sweeps, registration,
     * unRegister, shutdown and domain changes.
     */
    class LeaderTaskMonitor implements Runnable {
        private TaskContext taskContext;
        private boolean doHealthCheck;

        public LeaderTaskMonitor(TaskContext taskContext) {
            this(taskContext, false);
        }

        public LeaderTaskMonitor(TaskContext taskContext, boolean doHealthCheck) {
            this.taskContext = taskContext;
            this.doHealthCheck = doHealthCheck;
        }

        /**
         * Executor entry point: skips work after shutdown and logs any exception instead of
         * letting it escape the executor task.
         */
        @Override
        public void run() {
            try {

                if (shutdown) {
                    LOG.info("{} taskType {} taskInstanceId={} Shutdown initiated", BeanManager.LOG_PREFIX,
                            taskContext.getTaskType(), taskContext.getTaskInstanceId());
                    return;
                }

                handleActiveInstances();
            } catch (Exception e) {
                LOG.error(String.format("[%s] taskType [%s] taskInstanceId=[%s] Error while handleActiveInstances()",
                        BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskInstanceId()), e);
            }
        }

        /**
         * Checks run in a fixed priority under the execution lock: shutdown eviction, deletion,
         * disabled domain, re-registration while not ready, APPLICATION_INSTANCE leadership, then
         * health or capacity; the first that applies returns. Any exception sends a null-leader
         * LeaderEvent to the listener.
         */
        private void handleActiveInstances() {

            LockUtil.acquireTaskExecutionLock(taskContext.getTaskConfig(), "Check for leader change");

            try {

                // Only running contexts are evicted here on shutdown; other contexts fall through
                // to the checks below.
                if (shutdown && taskContext.getTaskState().isRunning()) {
                    LOG.info("{} taskType {} taskInstanceId={} Shutdown initiated", BeanManager.LOG_PREFIX,
                            taskContext.getTaskType(), taskContext.getTaskInstanceId());
                    evictLeader(true, "Shutdown initiated");
                    return;
                }

                // If the task config is marked for deletion, mark this task context for deletion too
                if (!taskContext.isMarkForDeletion()) {
                    // Catches contexts of a type whose whole config is marked for deletion but
                    // which were not flagged individually.
                    if (registry.getTaskConfigMarkedForDelete(taskContext.getTaskConfig().getTaskType()) != null) {

                        LOG.info(String.format("[%s] missed TaskType for deletion. Marking for deletion . taskType [%s] ",
                                BeanManager.LOG_PREFIX, taskContext.getTaskConfig().getTaskType()));

                        taskContext.setMarkForDeletion(true);
                    }
                }

                if (taskContext.isMarkForDeletion()) {
                    LOG.debug(String.format("[%s] taskType [%s] taskInstanceId=[%s] Marked for deletion",
                            BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskInstanceId()));
                    // Removal waits for a successful eviction; if eviction fails the context stays
                    // flagged and is handled again on the next pass.
                    if (evictLeader(true, "Evicting as TaskData deleted")) {
                        // a surplus instance goes alone: its task data stays for the other instances
                        if (registry.getTaskConfigMarkedForDelete(taskContext.getTaskType()) != null || registry
                                .getTaskDataMarkedFoDeletion(taskContext.getTaskType()).contains(taskContext.getTaskData())) {
                            registry.removeTaskData(taskContext.getTaskType(), taskContext.getTaskData());
                        }
                        registry.removeTaskContext(taskContext);
                    }
                    return;
                }

                // A null or empty domain id means the context belongs to no domain and skips this
                // check; a disabled domain evicts the leader but keeps the context, so enableTasks
                // can queue it again later.
                if (taskContext.getTaskData().getDomainId() != null
                        && !taskContext.getTaskData().getDomainId().isEmpty()) {
                    if (registry.isDomainDisabled(taskContext.getTaskData().getDomainId())) {
                        LOG.info("{} evicting leader {}, as domain is disabled {} ", BeanManager.LOG_PREFIX,
                                taskContext.getTaskConfig().getTaskType(), taskContext.getTaskData().getDomainId());
                        evictLeader(true, "Evicting as domain is disabled");
                        return;
                    }
                }

                // UNKNOWN means registerContext never moved the state to ready. register() takes
                // the config lock while this execution lock is held, so on this path the execution
                // lock is acquired before the config lock.
                if (taskContext.getTaskState().getStatusFlag().get() == TaskState.UNKNOWN) {
                    LOG.debug(String.format("[%s] taskType [%s] taskInstanceId=[%s] is not ready yet",
                            BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskInstanceId()));

                    // Register again in case the earlier registration failed
                    register(taskContext);
                    return;
                }

                // APPLICATION_INSTANCE tasks skip election: every pass announces this instance
                // itself as leader to the listener.
                if (taskContext.getTaskConfig().getRunPolicy().getScope() == TaskScope.APPLICATION_INSTANCE) {
                    taskEventListener.onEvent(new LeaderEvent(taskContext, taskContext.getTaskInstanceId()));
                    return;
                }

                // Passes queued by the health sweep run only the status check; every other pass
                // runs the capacity logic.
                if (doHealthCheck) {
                    doHealthCheck();
                } else {
                    doCapacityChecks();
                }
            } catch (Exception e) {
                LOG.error(String.format("[%s] taskType [%s] taskInstanceId=[%s] Error while checking capacity",
                        BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskInstanceId()), e);

                // If there is an error acquiring leader, then release the current leader
                taskEventListener.onEvent(new LeaderEvent(taskContext, null));
            } finally {
                LockUtil.releaseTaskExecutionLock(taskContext.getTaskConfig(), "Check for leader change");
            }
        }

        /**
         * Counts consecutive failed status calls and acts once the value returned by
         * incrCheckStatusTries reaches the configured tries; e.g. with 3, returned counts 1 and 2
         * do nothing and 3 triggers the action, while a success resets the count. The listener
         * must be a TaskLifeCycleManager, otherwise the cast throws and handleActiveInstances
         * sends a null-leader event.
         */
        private void doHealthCheck() {
            if (BeanManager.getBooleanProperty(BeanManager.TASK_CHECKSTATUS_ENABLED_KEY)) {
                TaskLifeCycleManager taskLifeCycleManager = (TaskLifeCycleManager) taskEventListener;

                if (!taskLifeCycleManager.timedCheckStatusCall(taskContext)) {
                    int checkStatusTries = taskContext.incrCheckStatusTries();
                    if (checkStatusTries >= BeanManager.getIntProperty(BeanManager.TASK_CHECKSTATUS_TRIES_BEFOREACTION_KEY)) {
                        LOG.info("{} checkStatus returned false {} {}, checkStatusTries {} ", BeanManager.LOG_PREFIX,
                                taskContext.getTaskConfig().getTaskType(), taskContext.getTaskId(), checkStatusTries);
                        doHealthCheckCommand();
                    }
                } else {
                    taskContext.resetCheckStatusTries();
                }
            }
        }

        /**
         * Only the exact value "evict" evicts; any other value, including null, refreshes by
         * sending this instance a refreshIfLeader event.
         */
        private void doHealthCheckCommand() {
            String command = BeanManager.getStringProperty(BeanManager.TASK_CHECKSTATUS_ACTION_KEY);
            if ("evict".equals(command)) {
                LOG.info("{} checkStatus returned false {} {} evicting leader ", BeanManager.LOG_PREFIX,
                        taskContext.getTaskConfig().getTaskType(), taskContext.getTaskId());
                evictLeader(true, "Evicting based on check status");
            } else {
                LOG.info("{} checkStatus returned false {} {} refreshing leader ", BeanManager.LOG_PREFIX,
                        taskContext.getTaskConfig().getTaskType(), taskContext.getTaskId());
                LeaderEvent refreshEvent = new LeaderEvent(taskContext, taskContext.getTaskInstanceId());
                refreshEvent.setRefreshIfLeader(true);
                taskEventListener.onEvent(refreshEvent);
            }
        }

        /**
         * Compares the type's active count with this instance's capacity from the load balancer.
         * E.g. with capacity 3: a leader with 4 active is evicted unless maintainCurrentCapacity
         * is set, a leader with 3 keeps its leadership check, and a non-leader tries election only
         * while fewer than 3 are active.
         */
        private void doCapacityChecks() {
            String taskType = taskContext.getTaskType();
            int leaderCount = getActiveTaskCount(taskType);

            int instanceTaskCapacity = taskLoadBalancer.getTaskCapacity(taskType);

            boolean maintainCurrentCapacity = taskLoadBalancer.maintainCurrentCapacity(taskType);

            LOG.debug(
                    "{} taskType{} current taskInstanceId={}, isLeader={} allowed capacity={}, current capacity={} maintainCurrentCapacity = {}",
                    BeanManager.LOG_PREFIX, taskType, taskContext.getTaskInstanceId(),
                    taskContext.getTaskState().isLeader(), instanceTaskCapacity, leaderCount, maintainCurrentCapacity);

            if (taskContext.getTaskState().isLeader()) {
                if (maintainCurrentCapacity || (leaderCount <= instanceTaskCapacity)) {
                    checkLeaderChange(false);
                } else {
                    LOG.info("{} evicting leader {}", BeanManager.LOG_PREFIX, taskContext.getTaskConfig().getTaskType());
                    evictLeader(true, "Evicting for load balancing");
                }
            } else {
                if (leaderCount < instanceTaskCapacity) {
                    checkLeaderChange(true);
                }
            }
        }

        private int getActiveTaskCount(String taskType) {
            return registry.getActiveTaskCount(taskType);
        }

        /**
         * Asks the election client for the current leader and tries to elect only when electLeader
         * is true and no leader exists; the resulting event always goes to the listener, which
         * acts on whichever leader id it carries.
         */
        private void checkLeaderChange(boolean electLeader) {
            LOG.debug(String.format("[%s] taskType [%s] taskInstanceId=[%s] in check Leader Change",
                    BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskInstanceId()));

            LeaderEvent event = leClient.getLeader(taskContext);

            if (electLeader && event.getLeaderId() == null) {
                LOG.debug(
                        String.format("[%s] taskType [%s] taskInstanceId=[%s] in check Leader Change electing a leader",
                                BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskInstanceId()));
                event = leClient.electLeader(taskContext);
            }

            taskEventListener.onEvent(event);
        }

        /**
         * Returns the result of evictLeaderForTask, which handleActiveInstances uses to decide
         * whether a deleted context can be removed.
         */
        private boolean evictLeader(boolean evictOnlyIfLeader, String reason) {
            LOG.debug(String.format("[%s] taskType [%s] taskInstanceId=[%s] evicting task to balance capacity",
                    BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskInstanceId()));
            return evictLeaderForTask(taskContext, evictOnlyIfLeader, reason);
        }

    }

    /**
     * Both rebalance overloads always throw UnsupportedOperationException; leadership balancing
     * happens through doCapacityChecks on each monitor pass.
     */
    @Override
    public void rebalance(String taskType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void rebalance() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void shutdown() {

        LOG.info("{}. shutdown initiated", BeanManager.LOG_PREFIX);

        // Set before the loop so register() refuses new contexts and sweeps return early while the
        // running leaders are evicted.
        shutdown = true;
        try {
            List<TaskContext> allTaskContexts = new ArrayList<>();

            for (String taskType : registry.getTaskTypes()) {
                for (TaskContext taskContext : registry.getTaskContexts(taskType)) {
                    allTaskContexts.add(taskContext);
                }
            }

            for (TaskContext taskContext : allTaskContexts) {
                if (taskContext.getTaskState().isRunning()) {
                    // Runs on the caller's thread so eviction of running contexts completes before
                    // shutdown() returns; each pass takes the shutdown branch of
                    // handleActiveInstances.
                    new LeaderTaskMonitor(taskContext).handleActiveInstances();
                }
            }

        } catch (Exception e) {
            LOG.error("{} Error while shutdown. Error = {}", BeanManager.LOG_PREFIX, e);
        }
    }

    /**
     * The registry is re-enabled first so the queued monitors no longer see the domain as
     * disabled; system task types and types with no contexts are skipped.
     */
    @Override
    public void reEnableDomainTasks(String domainId) {
        LOG.info("{} reEnableTasks for domainId {}", BeanManager.LOG_PREFIX, domainId);
        registry.reEnableDomain(domainId);

        for (String taskType : registry.getTaskTypes()) {

            if (TaskUtil.isSystemTask(taskType)) {
                continue;
            }

            Collection<TaskContext> taskContexts = registry.getTaskContexts(taskType);

            if (taskContexts == null || taskContexts.isEmpty()) {
                LOG.info("{} taskContexts is empty  for {}", BeanManager.LOG_PREFIX, taskType);
                continue;
            }

            enableTasks(taskContexts, domainId);
        }
    }

    @Override
    public void disableDomainTasks(String domainId) {
        // The domain is disabled in the registry before monitors are queued, so their
        // disabled-domain check evicts the matching leaders.
        LOG.info("{} disableTasks for domainId {}", BeanManager.LOG_PREFIX, domainId);
        registry.disableDomain(domainId);

        for (String taskType : registry.getTaskTypes()) {

            if (TaskUtil.isSystemTask(taskType)) {
                continue;
            }

            Collection<TaskContext> taskContexts = registry.getTaskContexts(taskType);

            if (taskContexts == null || taskContexts.isEmpty()) {
                LOG.info("{} taskContexts is empty  for {}", BeanManager.LOG_PREFIX, taskType);
                continue;
            }

            disableTasks(taskContexts, domainId);
        }
    }

    /**
     * Only contexts that lead both in the passed collection and in the registry, with the given
     * domain id, are queued; domainId must be non-null once a context reaches that comparison.
     */
    private void disableTasks(Collection<TaskContext> taskContexts, String domainId) {
        for (TaskContext taskContext : taskContexts) {

            if (taskContext.getTaskState().isLeader()) {
                TaskContext registryContext = registry.getTaskContext(taskContext.getTaskId());

                if (registryContext == null) {
                    continue;
                }

                if (!registryContext.getTaskState().isLeader()) {
                    continue;
                }

                if (registryContext.getTaskData().getDomainId() == null) {
                    continue;
                }

                if (!domainId.equals(registryContext.getTaskData().getDomainId())) {
                    continue;
                }

                LOG.info("{} taskType {} domainId disabled {} ", BeanManager.LOG_PREFIX,
                        taskContext.getTaskType(), taskContext.getTaskData().getDomainId());

                // Don't use the task context from this method.
                threadPoolUtil.getSystemExecutorService().execute(new LeaderTaskMonitor(registryContext));

            }
        }
    }

    /**
     * Non-leaders of the given domain are queued so their monitor runs the capacity checks and may
     * elect them again; unlike disableTasks, leadership is not checked again in the registry here.
     */
    private void enableTasks(Collection<TaskContext> taskContexts, String domainId) {
        for (TaskContext taskContext : taskContexts) {

            // the leaders of a disabled domain were evicted
            if (!taskContext.getTaskState().isLeader()) {
                TaskContext registryContext = registry.getTaskContext(taskContext.getTaskId());

                if (registryContext == null) {
                    continue;
                }

                if (registryContext.getTaskData().getDomainId() == null) {
                    continue;
                }

                if (!domainId.equals(registryContext.getTaskData().getDomainId())) {
                    continue;
                }

                LOG.info("{} taskType {} domainId enabled {} ", BeanManager.LOG_PREFIX,
                        taskContext.getTaskType(), taskContext.getTaskData().getDomainId());

                // Don't use the task context from this method. Check the registry
                threadPoolUtil.getSystemExecutorService().execute(new LeaderTaskMonitor(registryContext));
            }
        }
    }

}
