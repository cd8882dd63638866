package com.syratec.core.task.spec.server.impl;

import com.syratec.core.task.spec.client.TaskDistributionStrategy;
import com.syratec.core.task.spec.server.ILeaderElectionProvider;
import com.syratec.core.task.spec.server.ITaskLoadBalancer;
import com.syratec.core.task.spec.server.ITaskRegistry;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Works out how many tasks of a type one instance may take, from the count of live instances. A
 * changed count is applied only after a wait, and only when a capacity is asked for.
 */
public class TaskLoadBalancer implements ITaskLoadBalancer{
    private static final Logger LOG = LogManager.getLogger(TaskLoadBalancer.class);

    // number of instances that are live and ready for task to run on.
    private volatile int currLiveInstances;
    /**
     * Latest count reported by the node monitor. currLiveInstances takes this value only once the
     * wait has passed.
     */
    private volatile int latestLiveInstances;

    // number of health instances seen in the last check. this count can change in next iteration .
    private volatile int healthInstanceCheckCount;

    /**
     * Time stamp when instance count is changed. This timestamp will change if there are more count changes in consecutive iterations.
     */
    private volatile long instanceChangeTimestamp =  System.currentTimeMillis();

    private ITaskRegistry registry;

    /**
     * Global thread pool to take care of all executions.
     */
    private ThreadPoolUtil threadPoolUtil;


    private ILeaderElectionProvider leClient;
    private volatile boolean shutdown;

    public TaskLoadBalancer(ITaskRegistry registry, ThreadPoolUtil threadPoolUtil, ILeaderElectionProvider leClient) {
        this.registry = registry;
        this.threadPoolUtil = threadPoolUtil;
        this.leClient = leClient;
        // Until the monitor reports, the wait uses one healthy instance. With a minimum of 3, that
        // is two threshold periods.
        healthInstanceCheckCount = 1;
        // Both counts start at the configured minimum, so capacity assumes that many instances
        // until a real count is applied.
        latestLiveInstances = getMinUpInstances();
        currLiveInstances = latestLiveInstances;
    }

    public void start() {
        // Without auto rebalance no monitor is scheduled, and the counts keep their starting
        // value.
        if(BeanManager.getBooleanProperty(BeanManager.TASK_AUTO_REBALANCE_KEY)) {
            threadPoolUtil.getSystemScheduledExecutorService()
                    .scheduleAtFixedRate(new TaskLoadBalancer.NodeMonitor(), 0, BeanManager.getIntProperty(BeanManager.HEALTH_TASK_CHECK_INTERVAL_MS_KEY), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public int getTaskCapacity(String taskType) {
        if(shutdown) {
            LOG.warn("{} taskType {} Shutdown initiated", BeanManager.LOG_PREFIX, taskType);
            return 0;
        }

        // A type with no task contexts gets a capacity of 1.
        if(registry.getTaskContexts(taskType) == null) {
            return 1;
        }
        int totalTasks = registry.getTaskContexts(taskType).size();

        // Without auto rebalance each instance may take every task of the type.
        if (!BeanManager.getBooleanProperty(BeanManager.TASK_AUTO_REBALANCE_KEY)){
            return totalTasks;
        }

        /**
         * detect change in instances. the new count is taken once the wait time since the last change has passed
         */
        if (currLiveInstances != latestLiveInstances) {
            // The wait is based on the last healthy count from the monitor. With minimum 5,
            // healthy 3 and 60 s it is 2 * 60 * 1000 = 120000 ms. At or above the minimum it is 0.
            long waitTimeInMs = getWaitTimeInMS(healthInstanceCheckCount);
            long currentTime = System.currentTimeMillis() ;
            LOG.debug("{} instanceChangeTimestamp {} waitTimeInMs {} currentTime {}", BeanManager.LOG_PREFIX,
                    instanceChangeTimestamp, waitTimeInMs, currentTime);
            // Strictly greater, so even a zero wait needs the clock to move past the change
            // timestamp.
            if (currentTime - instanceChangeTimestamp > waitTimeInMs) {
                LOG.info("{} instance change. currentLiveInstances={} ", BeanManager.LOG_PREFIX, latestLiveInstances);
                currLiveInstances = latestLiveInstances;
            }
        }

        /**
         * when maintainMinWaterMark is on and live instances are less than the minimum, use the minimum instead
         */
        int liveInstances = currLiveInstances;
        if (maintainMinWaterMark() && liveInstances < getMinUpInstances()) {
            LOG.info("{} maintainMinWaterMark is turned on. So using min update instances. {}", BeanManager.LOG_PREFIX, getMinUpInstances());
            liveInstances = getMinUpInstances();
        }


        // Keeps the division below from failing when the count or the configured minimum is zero
        // or negative.
        liveInstances = (liveInstances <= 0)?  1 : liveInstances;

        // Rounds up so every task gets a slot: 10 tasks on 3 instances gives 4 each.
        if (totalTasks % (liveInstances) > 0) {
            return totalTasks / liveInstances + 1;
        } else {
            return totalTasks / liveInstances;
        }
    }

    /**
     * for a taskType, whether maintain same capacity or not.
     */
    @Override
    public boolean maintainCurrentCapacity(String taskType) {
        TaskConfig taskConfig = registry.getTaskConfig(taskType);
        if (taskConfig != null) {
            int taskDistributionStrategy = (taskConfig.getDistributionPolicy() != null)? taskConfig.getDistributionPolicy().getDistributionStrategy():
                    BeanManager.getIntProperty(BeanManager.TASK_DISTRIBUTION_POLICY_KEY);
            // Only sticky round robin keeps its capacity, and only while more instances are live
            // than the minimum.
            return taskDistributionStrategy == TaskDistributionStrategy.ROUND_ROBIN_STICKY &&
                    currLiveInstances > getMinUpInstances();
        }
        return false;
    }
    /**
     * Periodic job that reads the healthy instance count. The flag makes a run return at once
     * while an earlier run is still busy.
     */
    class NodeMonitor implements Runnable {
        private boolean isRunning;

        @Override
        public void run() {
            synchronized (this) {
                if(isRunning) {
                    LOG.trace("{} Node monitor is running when scheduler invoked ", BeanManager.LOG_PREFIX);
                    return;
                }

                isRunning = true;
            }
            if(shutdown) {
                LOG.warn("{} shutdown initiated ", BeanManager.LOG_PREFIX);
                return;
            }
            try {
                int healthInstanceCount = leClient.getServiceInstances(TaskUtil.getNodeHealthTaskId());
                // A zero or negative count is ignored, and the previous counts stay as they were.
                if (healthInstanceCount <= 0) {
                    return;
                }
                // Updated on every valid run, so the wait always reflects the most recent count.
                healthInstanceCheckCount = healthInstanceCount;
                // Each new differing count restarts the wait, so a count that keeps changing is
                // not applied.
                if (healthInstanceCount != latestLiveInstances) {
                    /**
                     * if instance changes at various iteration, then point to latest timestamp
                     */
                    // the timestamp first: a caller that sees the new count sees its timestamp
                    instanceChangeTimestamp = System.currentTimeMillis() ;
                    latestLiveInstances = healthInstanceCount;
                }
            } catch (Exception e) {
                LOG.error("{} Error in load balancer while detecting live instances", BeanManager.LOG_PREFIX, e);
            } finally {
                isRunning = false;
            }
        }
    }

    /**
     * wait time before a new instance count is used, scaled by how many instances are below the minimum.
     */
    private long getWaitTimeInMS(int liveInstances) {
        int diff = getMinUpInstances() - liveInstances;
        // At or above the minimum there is no wait.
        diff = (diff > 0 )? diff : 0;
        // The 1000L makes the seconds-to-milliseconds step long arithmetic.
        return getWaitTimeBelowInstanceThresholdInSeconds()*
                diff *1000L;
    }

    private int getWaitTimeBelowInstanceThresholdInSeconds() {
        return BeanManager.getIntProperty(BeanManager.TASK_WAIT_TIME_INSTANCE_STARTUP_SECONDS_KEY);
    }

    private boolean maintainMinWaterMark() {
        return BeanManager.getBooleanProperty(BeanManager.MAINTAIN_MIN_WATERMARK);
    }

    private int getMinUpInstances() {
        return BeanManager.getIntProperty(BeanManager.TASK_UP_MIN_INSTANCES_KEY);
    }

    @Override
    public void shutdown() {
        LOG.info("{} shutdown initiated ", BeanManager.LOG_PREFIX);
        shutdown = true;
    }
}
