/*
 * Schedules the data loaders of registered task configs. Each start pass walks the registry's
 * configs; for every config that has a loader whose next due time has passed, it submits a
 * DataLoader to the shared data-loader executor and records the next due time for that task type.
 * Each DataLoader fetches the loader's data and hands it to the registry as the data set for that
 * type. Two layers of flags keep work from overlapping: isRunning for the scheduling pass and one
 * flag for each task type for the loads themselves.
 */
package com.syratec.core.task.spec.server.impl;

import com.syratec.core.task.spec.client.ITask;
import com.syratec.core.task.spec.client.ITaskDataLoader;
import com.syratec.core.task.spec.server.ITaskRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Task that periodically schedules the data loaders of task configs that
 * have one
 *
 */
public class RegistrationDataLoaderTask implements ITask {

    private Logger logger = LogManager.getLogger(RegistrationDataLoaderTask.class);
    /**
     * Looked up once from BeanManager when the task is constructed.
     */
    private ITaskRegistry taskRegistry;
    /**
     * Set for the length of a start pass, so a second concurrent start returns at once instead of
     * scheduling twice.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Maps a task type to the epoch millisecond at or after which its loader is next due.
     */
    private ConcurrentHashMap<String, Long> timerMap = new ConcurrentHashMap<>();
    /**
     * Maps a task type to the flag shared by all DataLoader runs of that type.
     */
    private ConcurrentHashMap<String, AtomicBoolean> loaderRunningMap = new ConcurrentHashMap<>();

    public RegistrationDataLoaderTask() {
        super();
        taskRegistry = BeanManager.getTaskRegistry();
    }

    @Override
    public void init(TaskContext context) {
        logger.debug("init called, taskId=" + context.getTaskId());
    }

    @Override
    public void start(TaskContext taskContext) {
        boolean running = isRunning.compareAndSet(false, true);
        if (!running) {
            logger.trace(String.format("[%s] taskType [%s] Data Load scheduler is already running", BeanManager.LOG_PREFIX,
                    taskContext.getTaskType()));
            return;
        }

        try {
            // add data for load scope = INSTANCES
            for (TaskConfig taskConfig : taskRegistry.getTaskConfigs()) {
                ITaskDataLoader taskDataLoader = taskConfig.getTaskDataLoader();
                if (taskDataLoader == null) {
                    continue;
                }
                String taskType = taskConfig.getTaskType();
                Long time = timerMap.get(taskType);
                // A type seen for the first time is treated as due now, so its loader runs on the
                // first pass.
                if (time == null) {
                    time = System.currentTimeMillis();
                }
                if (time <= System.currentTimeMillis()) {
                    BeanManager.getThreadPoolUtil().getTaskDataLoaderExecutorService()
                            .execute(new DataLoader(taskConfig));
                    // The next due time is set when the load is submitted, not when it ends: with
                    // a 60 second interval, a load submitted at time T is next due at T + 60000 ms
                    // even if it is still running then.
                    timerMap.put(taskType,
                            taskConfig.getLoadDataIntervalInSeconds() * 1000 + System.currentTimeMillis());
                }
            }
        } catch (Exception e) {
            logger.error(String.format("[%s] Error while scheduling data loaders ", BeanManager.LOG_PREFIX), e);
        } finally {
            // Cleared in finally so that a failing pass does not block later ones.
            isRunning.compareAndSet(true, false);
        }
    }

    @Override
    public void onError(TaskContext context, Throwable t) {
        String taskId = context != null ? context.getTaskId() : "";
        logger.error("Error in RegistartionDataTaskLoader. taskId =" + taskId, t);
    }

    @Override
    public void stop(TaskContext context) {
        isRunning.compareAndSet(true, false);
    }

    class DataLoader implements Runnable {

        private TaskConfig taskConfig;
        private AtomicBoolean isLoaderRunning;

        DataLoader(TaskConfig taskConfig) {
            this.taskConfig = taskConfig;
            // one flag a task type: a load still running blocks the next one
            this.isLoaderRunning = loaderRunningMap.computeIfAbsent(taskConfig.getTaskType(),
                    taskType -> new AtomicBoolean(false));
        }

        @Override
        public void run() {
            // If a load of this type is still running, this run is skipped and the type waits for
            // its next due time.
            boolean running = isLoaderRunning.compareAndSet(false, true);
            if (!running) {
                logger.trace(
                    String.format("[%s] taskType [%s] Data Loader is already running", BeanManager.LOG_PREFIX, taskConfig.getTaskType()));
                return;
            }
            try {
                ITaskDataLoader taskDataLoader = taskConfig.getTaskDataLoader();
                loadTaskData(taskConfig, taskDataLoader);
            } catch (Exception e) {
                logger.error(String.format("[%s] Error while adding task data ", BeanManager.LOG_PREFIX), e);
            } finally {
                isLoaderRunning.compareAndSet(true, false);
            }
        }

        private void loadTaskData(TaskConfig taskConfig, ITaskDataLoader taskDataLoader) {
            try {
                logger.info("{} taskType {} Running data load ", BeanManager.LOG_PREFIX, taskConfig.getTaskType());

                List<TaskData> taskDataList = taskDataLoader.getData(taskConfig);
                // A null result leaves the registry's data for this type unchanged.
                if (taskDataList == null) {
                    return;
                }
                // Copying into a set collapses entries that are equal under TaskData equality
                // before the registry update.
                Set<TaskData> tasksData = new HashSet<TaskData>(taskDataList);
                taskRegistry.updateTaskData(taskConfig.getTaskType(), tasksData, true);
            } catch (Exception e) {
                logger.error(String.format("[%s] taskType [%s] Error while adding task data", BeanManager.LOG_PREFIX,
                        taskConfig.getTaskType()), e);
            }
        }
    }
}
