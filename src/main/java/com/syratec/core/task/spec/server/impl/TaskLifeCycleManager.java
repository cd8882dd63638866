/*
 * Drives each task through init, start and stop in reaction to leader-election events. onEvent
 * decides, under the per-task execution lock, whether this instance now leads the task and then
 * initializes and starts it, or stops it. Init and stop run on the task executor and are awaited
 * with a configured timeout. Start runs either once on the task executor or repeatedly on the
 * scheduled executor, depending on the run policy. The resulting futures are kept in two maps
 * keyed by task id so doStop can cancel them, and the registry's active-task count rises on each
 * successful start and falls once per stop.
 */
package com.syratec.core.task.spec.server.impl;

import com.syratec.core.task.spec.client.ITask;
import com.syratec.core.task.spec.client.ITaskExceptionHandler;
import com.syratec.core.task.spec.server.ITaskEvent;
import com.syratec.core.task.spec.server.ITaskEventListener;
import com.syratec.core.task.spec.server.ITaskRegistry;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * The class represents the TaskLifeCycleManager responsible for putting the task
 * in initialized, run, stop state.
 */
public class TaskLifeCycleManager implements ITaskEventListener {

    private Logger logger = LogManager.getLogger(TaskLifeCycleManager.class);
    private ThreadPoolUtil threadPoolUtil;
    private ITaskRegistry taskRegistry;
    /**
     * Holds the futures of one-shot start runs, keyed by task id. A newer start for the same id
     * replaces the entry, and cancelTaskFuture removes it.
     */
    private ConcurrentHashMap<String, Future<?>> taskFutureMap = new ConcurrentHashMap<>();
    /**
     * Holds the futures of fixed-rate start runs, keyed by task id; cancelScheduledTaskFuture
     * cancels and removes them.
     */
    private ConcurrentHashMap<String, ScheduledFuture<?>> taskScheduledFutureMap = new ConcurrentHashMap<>();

    /**
     * These are the only commands timedOPCall accepts; any other string makes it throw before
     * anything is submitted.
     */
    private static final String INIT = "init";
    private static final String STOP = "stop";

    public TaskLifeCycleManager(ThreadPoolUtil threadPoolUtil) {
        this.threadPoolUtil = threadPoolUtil;
        // The registry is read from BeanManager once, here, so BeanManager must already hold it
        // when this manager is created.
        this.taskRegistry = BeanManager.getTaskRegistry();
    }

    /**
     * Called on receiving leader event.
     *
     * @param event TaskEvent {@link ITaskEvent} contains task context and event
     */
    @Override
    public void onEvent(ITaskEvent event) {
        logger.debug("{} received event. ", BeanManager.LOG_PREFIX);
        // The cast assumes every event delivered here is a LeaderEvent; any other ITaskEvent type
        // fails with ClassCastException before the lock is taken.
        LeaderEvent leaderEvent = (LeaderEvent) event;
        TaskContext taskContext = leaderEvent.getTaskContext();
        String leaderId = leaderEvent.getLeaderId();

        logger.debug("{} received event. taskId {} leaderId {} isRefresh {}, taskState {}", BeanManager.LOG_PREFIX
                , taskContext.getTaskId(), leaderId, leaderEvent.isRefreshIfLeader(), taskContext.getTaskState().getStatusFlag().get());

        // The lock is held for the whole decision and released in the finally below, including on
        // the early return. This keeps init, start and stop for the task from interleaving with
        // another onEvent.
        LockUtil.acquireTaskExecutionLock(taskContext.getTaskConfig(), "onEvent per task - "
                + taskContext.getTaskInstanceId());

        try {
            // This instance leads only when the event's leader id equals its own task instance id;
            // a null leader id counts as lost leadership and goes to doStop.
            if (leaderId != null && leaderId.equals(taskContext.getTaskInstanceId())) {

                //handles when instance is elected as leader but stop is requested
                //this instance will retry stopping when it gets elected as a leader for the same task again.
                if (taskContext.getTaskState().isSetForStop()) {
                    logger.info(String.format("[%s] taskType [%s], taskId [%s], this instance [%s] is set for stop and"
                            + " elected as leader again (retrying stop) ", BeanManager.LOG_PREFIX,
                            taskContext.getTaskType(), taskContext.getTaskId(), TaskUtil.getPid()));
                    doStop(taskContext, taskContext.getTaskState().getStopReason());
                    return;
                }

                // A refresh restarts a running task. A clean doStop sets the state back to ready,
                // so the isReady check below re-inits the task and the isInitialized check then
                // starts it: running plus refresh goes to doStop, then ready, then doInit, then
                // initialized, then doStart.
                if (leaderEvent.isRefreshIfLeader()) {
                    logger.info(String.format("[%s] taskType [%s], taskId [%s], this instance [%s] refresh requested",
                            BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId(),
                            TaskUtil.getPid()));
                    if (taskContext.getTaskState().isRunning()) {
                        doStop(taskContext, taskContext.getTaskState().getStopReason());
                    }
                }

                // These checks are sequential ifs, not else-ifs, so a ready task is both
                // initialized and started within the same event.
                if (taskContext.getTaskState().isReady()) {
                    doInit(taskContext);
                }

                if (taskContext.getTaskState().isInitialized()) {
                    logger.info(String.format("[%s] taskType [%s], taskId [%s], this instance [%s] is leader ",
                            BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId(),
                            TaskUtil.getPid()));
                    doStart(taskContext);
                }
            } else {
                doStop(taskContext, leaderEvent.getLeaderChangeReason());
            }
        } finally {
            LockUtil.releaseTaskExecutionLock(taskContext.getTaskConfig(), "onEvent per task - " + taskContext.getTaskInstanceId());
        }
    }

    /**
     * Creates the task object, runs its init through timedOPCall and marks the state initialized
     * only if neither step threw. A timeout outside shutdown throws and leaves the state
     * unchanged, while a timeout during shutdown returns false and still marks the task
     * initialized.
     */
    private void doInit(TaskContext taskContext) {
        try {
            logger.info(String.format("[%s] taskType [%s], taskId [%s], Calling Init ", BeanManager.LOG_PREFIX,
                    taskContext.getTaskType(), taskContext.getTaskId()));

            taskContext.createTask();

            //timed version
            timedOPCall(taskContext, INIT);

            taskContext.getTaskState().setInitialized();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException
                | InvocationTargetException | NoSuchMethodException t) {
            logger.error(String.format("[%s] taskType [%s], taskId [%s], Error while calling Init", BeanManager.LOG_PREFIX,
                    taskContext.getTaskType(), taskContext.getTaskId()), t);
            // Reflection failures from createTask mean the task class could not be instantiated,
            // so they go to the registry's handler. Other failures, including the
            // TaskRuntimeException from timedOPCall, are only logged.
            callTaskRegistrationExceptionHandler(taskContext, t);
        } catch (Exception e) {
            logger.error(String.format("[%s] taskType [%s], taskId [%s], Error while calling Init", BeanManager.LOG_PREFIX,
                    taskContext.getTaskType(), taskContext.getTaskId()), e);
        }
    }

    /**
     * Passes the failure to the registry-wide handler when one is set; exceptions thrown by the
     * handler are logged and don't escape to doInit.
     */
    private void callTaskRegistrationExceptionHandler(TaskContext taskContext, Throwable t) {
        ITaskExceptionHandler taskRegistrationExceptionHandler = taskRegistry.getTaskExceptionHandler();
        if (taskRegistrationExceptionHandler != null) {
            try {
                logger.info(String.format("[%s] taskType [%s], taskId [%s], Callint registrationExceptionHandler.onError", BeanManager.LOG_PREFIX,
                        taskContext.getTaskType(), taskContext.getTaskId()));
                taskRegistrationExceptionHandler.onError(taskContext, t);
            } catch (Exception e) {
                logger.error(String.format("[%s] taskType [%s], taskId [%s], Error while calling registration exception handler", BeanManager.LOG_PREFIX,
                        taskContext.getTaskType(), taskContext.getTaskId()), e);
            }
        }
    }

    private void doStart(TaskContext taskContext) {
        if (!taskContext.getTaskState().isInitialized()) {
            logger.info(String.format("[%s] taskType [%s], taskId [%s], Is not initialled yet", BeanManager.LOG_PREFIX,
                    taskContext.getTaskType(), taskContext.getTaskId()));
            return;
        }

        // The run policy chooses the path: a non-scheduled task runs start once on the task
        // executor, a scheduled one runs it at a fixed rate.
        if (!((TaskRunPolicy) taskContext.getRunPolicy()).isScheduled()) {
            startTask(taskContext);
        } else if (((TaskRunPolicy) taskContext.getRunPolicy()).isScheduled()) {
            startScheduledTask(taskContext);
        }
    }

    private void startScheduledTask(TaskContext taskContext) {

        LockUtil.acquireTaskExecutionLock(taskContext.getTaskConfig(), "task" + "  start");
        try {
            if (taskContext.getTaskState().isSetForStop()) {
                logger.debug(String.format("[%s] taskType [%s], taskId [%s], Is ready for stop, state = [%s]",
                        BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId(),
                        taskContext.getTaskState().getStatusFlag().get()));
                return;
            }

            try {
                logger.info(String.format("[%s] taskType [%s], taskId [%s], Calling Start on scheduled task",
                        BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId()));
                TaskRunPolicy policy = (TaskRunPolicy) taskContext.getRunPolicy();

                // An initial delay of 0 runs the first start at once, then every
                // getRunIntervalInSeconds seconds. At a fixed rate, a run that overruns the
                // interval delays the next run rather than overlapping it.
                // startTaskHandleException catches task exceptions, so a failing run doesn't
                // suppress later runs. An interval of 0 or less makes scheduleAtFixedRate throw
                // IllegalArgumentException, which is caught below.
                ScheduledFuture<?> scheduledTaskFuture = threadPoolUtil.getSystemScheduledExecutorService().
                        scheduleAtFixedRate(() -> {
                            startTaskHandleException(taskContext);
                        }, 0, policy.getRunIntervalInSeconds(), TimeUnit.SECONDS);
                taskScheduledFutureMap.put(taskContext.getTaskId(), scheduledTaskFuture);
                // The count is raised only after scheduling succeeded, matching the single
                // decrement in doStop.
                taskRegistry.incrementActiveTaskCount(taskContext.getTaskType());

                taskContext.getTaskState().setRunning();
            } catch (Exception e) {
                // A scheduling failure leaves the state as it was, so the task is not marked
                // running and no future is recorded.
                callTaskOnError(taskContext, e);
                logger.error(String.format("[%s] taskType [%s], taskId [%s], Error while calling start",
                        BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId()), e);
            }
        } finally {
            LockUtil.releaseTaskExecutionLock(taskContext.getTaskConfig(),
                    "task start");
        }
    }

    protected void startTask(TaskContext taskContext) {

        LockUtil.acquireTaskExecutionLock(taskContext.getTaskConfig(), "task start");
        try {
            // This guards against a second submission while a run is marked running, which would
            // replace the stored future and raise the active count twice.
            if (taskContext.getTaskState().isRunning()) {
                logger.info("{} taskType {}, taskId {}, Is already running, state = {}", BeanManager.LOG_PREFIX
                        , taskContext.getTaskType(), taskContext.getTaskId(), taskContext.getTaskState().getStatusFlag().get());
                return;
            }

            if (taskContext.getTaskState().isSetForStop()) {
                logger.info(String.format("[%s] taskType [%s], taskId [%s], Is ready for stop, state = [%s]",
                        BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId(),
                        taskContext.getTaskState().getStatusFlag().get()));
                return;
            }

            try {
                logger.info(String.format("[%s] taskType [%s], taskId [%s], Submitting start on task", BeanManager.LOG_PREFIX,
                        taskContext.getTaskType(), taskContext.getTaskId()));
                // start exceptions are handled inside startTaskHandleException, so this future
                // completes normally and is kept only for cancellation.
                Future<?> taskFuture = threadPoolUtil.getTaskExecutorService().submit(() -> {
                    startTaskHandleException(taskContext);
                });
                taskFutureMap.put(taskContext.getTaskId(), taskFuture);
                taskRegistry.incrementActiveTaskCount(taskContext.getTaskType());
                taskContext.getTaskState().setRunning();
            } catch (Exception e) {
                logger.error(String.format("[%s] taskType [%s], taskId [%s], Error while submitting start",
                        BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId()), e);
            }
        } finally {
            LockUtil.releaseTaskExecutionLock(taskContext.getTaskConfig(), "Task  start");
        }
    }

    /**
     * Reads the task under the lock, then calls start without it. Holding the lock for a
     * long-running start would block onEvent and doStop, which need the same lock to stop the
     * task. A null task makes the run do nothing.
     */
    private void startTaskHandleException(TaskContext taskContext) {
        LockUtil.acquireTaskExecutionLock(taskContext.getTaskConfig(), "Task start");
        ITask task = null;

        try {
            task = taskContext.getTask();
        } finally {
            LockUtil.releaseTaskExecutionLock(taskContext.getTaskConfig(), "Task start");
        }

        //run outside the scope of the lock
        try {
            if (task != null) {
                logger.info(String.format("[%s] taskType [%s], taskId [%s], Before Calling Start on task",
                        BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId()));
                task.start(taskContext);
                logger.info(String.format("[%s] taskType [%s], taskId [%s], After Calling Start on task",
                        BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId()));
            }
        } catch (Exception e) {
            callTaskOnError(taskContext, e);
            logger.error(String.format("[%s] taskType [%s], taskId [%s], Error while calling start",
                    BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId()), e);
        }
    }

    /**
     * Hands the failure to the task's own onError when a task exists; errors from onError are only
     * logged, so the caller continues.
     */
    protected void callTaskOnError(TaskContext taskContext, Throwable t) {
        if (taskContext != null && taskContext.getTask() != null) {
            try {
                logger.info(String.format("[%s] taskType [%s], taskId [%s], Callint task.onError", BeanManager.LOG_PREFIX,
                        taskContext.getTaskType(), taskContext.getTaskId()));
                taskContext.getTask().onError(taskContext, t);
            } catch (Exception e) {
                logger.error(String.format("[%s] taskType [%s], taskId [%s], Error while calling registration exception handler",
                        BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId()), e);
            }
        }
    }

    /**
     * Does nothing unless the task is running or already set for stop; the second case lets a stop
     * that failed earlier be retried.
     */
    private void doStop(TaskContext taskContext, String reason) {

        TaskState taskState = taskContext.getTaskState();
        if (taskState.isRunning() || taskState.isSetForStop()) {

            //ensure we don't decrement the count for multiple invocations of stop
            if (!taskState.isSetForStop()) {
                taskRegistry.decrementActiveTaskCount(taskContext.getTaskType());
            }

            // A null or empty reason defaults to TaskState.LEADER_CHANGED; for example, a refresh
            // passes the state's current stop reason, which may be unset.
            if (reason == null || reason.isEmpty()) {
                reason = TaskState.LEADER_CHANGED;
            }

            //call early to stop task to indicate intent
            taskState.setBeforeStop(reason);

            logger.info(String.format("[%s] taskType [%s], taskId [%s], Calling Stop on task", BeanManager.LOG_PREFIX
                    , taskContext.getTaskType(), taskContext.getTaskId()));
            try {
                // The state goes to stopped before stop runs, and to ready only if stop finished
                // in time; an exception from timedOPCall skips setReady.
                taskState.setStopped(reason);
                timedOPCall(taskContext, STOP);
                taskState.setReady();
            } catch (Exception e) {
                logger.error(String.format("[%s] taskType [%s], taskId [%s], Error while calling stop",
                        BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId()), e);
            } finally {
                // a stop that failed or timed out still ends the runs of the task
                if (((TaskRunPolicy) taskContext.getRunPolicy()).isScheduled()) {
                    cancelScheduledTaskFuture(taskContext);
                } else {
                    cancelTaskFuture(taskContext);
                }
                taskContext.clearTask();
            }
        }
    }

    /**
     * cancel(true) interrupts the start run if it is still executing. The entry is removed in
     * finally even if cancel throws, so a later start stores a fresh future.
     */
    private void cancelTaskFuture(TaskContext taskContext) {
        Future<?> taskFuture = taskFutureMap.get(taskContext.getTaskId());
        try {
            if (taskFuture != null) {
                logger.info(String.format("[%s] taskType [%s], taskId [%s], Cancelling future task", BeanManager.LOG_PREFIX,
                        taskContext.getTaskType(), taskContext.getTaskId()));
                taskFuture.cancel(true);
            }
        } catch (Exception e) {
            logger.error(String.format("[%s] taskType [%s], taskId [%s], Error while cancelling future task",
                    BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId()), e);
        } finally {
            taskFutureMap.remove(taskContext.getTaskId());
        }
    }

    /**
     * Works like cancelTaskFuture but for the fixed-rate future; cancelling it stops all later
     * scheduled runs.
     */
    private void cancelScheduledTaskFuture(TaskContext taskContext) {
        Future<?> taskFuture = taskScheduledFutureMap.get(taskContext.getTaskId());
        try {
            if (taskFuture != null) {
                logger.info(String.format("[%s] taskType [%s], taskId [%s], Cancelling scheduled future task",
                        BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId()));
                taskFuture.cancel(true);
            }
        } catch (Exception e) {
            logger.error("{} taskType {}, taskId={}, Error while cancelling scheduled future task",
                    BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId(), e);
        } finally {
            taskScheduledFutureMap.remove(taskContext.getTaskId());
        }
    }

    /**
     * Runs init or stop on the task executor and waits up to the configured milliseconds. Returns
     * true only when the call finished in time, and false when there is no task or a timeout
     * during shutdown was tolerated. A task exception or interrupt becomes a TaskRuntimeException.
     */
    private boolean timedOPCall(TaskContext taskContext, String command) {

        int waitTimeInMs = BeanManager.getIntProperty(BeanManager.TASK_TIMED_WAIT_MS_KEY);
        Future<?> taskFuture = null;
        ITask task = taskContext.getTask();
        boolean success = false;
        if (task != null) {
            //submit the task
            if (command.equals(INIT)) {
                taskFuture = threadPoolUtil.getTaskExecutorService().submit(() -> {
                    task.init(taskContext);
                });
            } else if (command.equals(STOP)) {
                taskFuture = threadPoolUtil.getTaskExecutorService().submit(() -> {
                    task.stop(taskContext);
                });
            } else {
                throw new TaskRuntimeException("Unknown commmand = " + command);
            }

            try {
                if (taskFuture != null) {
                    logger.info("{} taskType {}, taskId {}, Calling {} method on task", BeanManager.LOG_PREFIX
                            , taskContext.getTaskType(), taskContext.getTaskId(), command);
                    // get blocks the calling thread for at most waitTimeInMs; when called from
                    // onEvent, that thread holds the task execution lock throughout.
                    taskFuture.get(waitTimeInMs, TimeUnit.MILLISECONDS);
                    success = true;
                }
            } catch (TimeoutException e) {
                // The overrunning call is interrupted before deciding. A TaskRuntimeException that
                // handleTimeOutException throws leaves this method directly, because the next
                // catch clause doesn't cover exceptions thrown in a sibling catch.
                taskFuture.cancel(true);
                handleTimeOutException(taskContext, e);
            } catch (Exception e) {
                logger.error("{} taskType {}, taskId {}, Error while cancelling scheduled future task"
                        , BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId(), e);
                throw new TaskRuntimeException("Error while timedOPCall for " + taskContext.getTaskId());
            }

        }
        return success;
    }

    private void handleTimeOutException(TaskContext taskContext, TimeoutException e) {
        // A timeout is fatal unless the election status is INITIATE_STOP or STOPPED; in those two
        // states it is only logged.
        if ((BeanManager.getLeStatus().getState() != LeStatus.INITIATE_STOP) &&
                (BeanManager.getLeStatus().getState() != LeStatus.STOPPED)) {
            logger.error(String.format("[%s] taskType [%s], taskId [%s], Error while cancelling scheduled future task"
                    , BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId()), e);
            throw new TaskRuntimeException("Error while timedOPCall for " + taskContext.getTaskId());
        } else {
            logger.info("{} taskType {}, taskId {}, Timeout exception (during shutdown) cancelling scheduled future task",
                    BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId());
        }
    }

    /**
     * Asks the task for its status on the task executor with the same timeout. Only a non-null
     * true result within the time gives true. False, null, no task, a timeout or any exception
     * gives false, and a failed call is also cancelled.
     */
    boolean timedCheckStatusCall(TaskContext taskContext) {

        int waitTimeInMs = BeanManager.getIntProperty(BeanManager.TASK_TIMED_WAIT_MS_KEY);
        ITask task = taskContext.getTask();
        if (task != null) {
            //submit the task
            Future<?> taskFuture = threadPoolUtil.getTaskExecutorService().submit(() -> task.checkStatus(taskContext));
            try {
                if (taskFuture != null) {
                    logger.info("{} taskType {}, taskId {}, Calling checkStatus method on task", BeanManager.LOG_PREFIX
                            , taskContext.getTaskType(), taskContext.getTaskId());
                    // The result is cast to Boolean; the null check covers a call that yields no
                    // value.
                    Boolean status = (Boolean) taskFuture.get(waitTimeInMs, TimeUnit.MILLISECONDS);
                    if ((status != null) && status) {
                        return true;
                    }
                }
            } catch (Exception e) {
                taskFuture.cancel(true);
                logger.error(String.format("[%s] taskType [%s], taskId [%s], Error while cancelling scheduled future task"
                        , BeanManager.LOG_PREFIX, taskContext.getTaskType(), taskContext.getTaskId()), e);
            }
        }
        return false;
    }
}
