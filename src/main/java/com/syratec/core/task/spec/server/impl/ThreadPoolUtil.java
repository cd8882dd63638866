package com.syratec.core.task.spec.server.impl;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The thread pools of a node, sized from the le.*.threads properties of {@link BeanManager}
 */
public class ThreadPoolUtil {

    /**
     * Threads above a pool's minimum end after idling this long; the scheduled pool keeps its core
     * threads.
     */
    private static final long KEEP_ALIVE_SECONDS = 60;

    private ExecutorService taskExecutorService;
    private ExecutorService systemExecutorService;
    private ExecutorService taskDataLoaderExecutorService;
    private ScheduledExecutorService systemScheduledExecutorService;

    /**
     * Sizes are read once, here. With the default abort policy, a pool that has no free thread and
     * no room left in its queue throws RejectedExecutionException on submit.
     */
    public ThreadPoolUtil() {
        // a task that is not scheduled holds its thread while its start() runs: grow to the maximum instead of queueing
        taskExecutorService = createPool(BeanManager.MIN_TASK_THREADS_KEY, BeanManager.MAX_TASK_THREADS_KEY,
                new SynchronousQueue<>());
        // With a bounded queue, threads past the minimum start only once the queue is full. The
        // queue size must be at least 1, or ArrayBlockingQueue throws IllegalArgumentException.
        systemExecutorService = createPool(BeanManager.MIN_SYSTEM_THREADS_KEY, BeanManager.MAX_SYSTEM_THREADS_KEY,
                new ArrayBlockingQueue<>(BeanManager.getIntProperty(BeanManager.SYSTEM_POOL_QUEUE_SIZE_KEY)));
        taskDataLoaderExecutorService = createPool(BeanManager.MIN_DATA_LOADER_THREADS_KEY,
                BeanManager.MAX_DATA_LOADER_THREADS_KEY,
                new ArrayBlockingQueue<>(BeanManager.getIntProperty(BeanManager.DATA_LOADER_POOL_QUEUE_SIZE_KEY)));

        // a scheduled pool does not grow past its core size: it starts a thread for each job scheduled, up to the maximum
        systemScheduledExecutorService = new ScheduledThreadPoolExecutor(
                BeanManager.getIntProperty(BeanManager.MAX_SYSTEM_SCHEDULED_THREADS_KEY));
    }

    /**
     * ThreadPoolExecutor throws IllegalArgumentException when the minimum is negative, the maximum
     * is zero or less, or the maximum is below the minimum.
     */
    private static ExecutorService createPool(String minThreadsKey, String maxThreadsKey, BlockingQueue<Runnable> queue) {
        return new ThreadPoolExecutor(BeanManager.getIntProperty(minThreadsKey), BeanManager.getIntProperty(maxThreadsKey),
                KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, queue);
    }

    public ExecutorService getTaskExecutorService() {
        return taskExecutorService;
    }

    public ExecutorService getSystemExecutorService() {
        return systemExecutorService;
    }

    public ExecutorService getTaskDataLoaderExecutorService() {
        return taskDataLoaderExecutorService;
    }

    public ScheduledExecutorService getSystemScheduledExecutorService() {
        return systemScheduledExecutorService;
    }
}
