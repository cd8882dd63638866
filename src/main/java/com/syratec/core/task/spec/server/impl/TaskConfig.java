/*
 * Describes one task type: the task class to instantiate, a version, the run policy, an optional
 * distribution policy, an optional data loader with its load interval, and two locks. Instances
 * are made only through TaskConfigBuilder, whose build validates the fields; after that, the
 * config exposes only getters. The builder's copy constructor carries over the lock objects, so a
 * config rebuilt from an existing one shares its locks.
 */
package com.syratec.core.task.spec.server.impl;

import com.syratec.core.task.spec.client.ITaskDataLoader;
import com.syratec.core.task.spec.client.ITaskDistributionPolicy;
import com.syratec.core.task.spec.client.ITaskRunPolicy;
import com.syratec.core.task.spec.client.TaskDistributionStrategy;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 *
 * Task configuration done by using {@link TaskConfigBuilder}. Each
 * {@link TaskConfig} is identified by taskType.
 *
 */
public class TaskConfig {

    private ITaskRunPolicy runPolicy;
    private ITaskDistributionPolicy distributionPolicy;
    private ITaskDataLoader taskDataLoader;
    /**
     * Holds a value only when a data loader is set; otherwise it stays 0 whatever the builder
     * held.
     */
    private int loadDataIntervalInSeconds;

    private String taskType;
    private String taskClassName;
    /**
     * Defaults to v1 through the builder.
     */
    private String version;
    /**
     * Both locks are set by build from the builder and are reached only through package or
     * subclass access.
     */
    private Lock taskTypeLock;
    private Lock taskExecutionLock;

    private TaskConfig(String taskType, String taskClassName, String version, ITaskRunPolicy runPolicy) {
        super();
        this.taskType = taskType;
        this.taskClassName = taskClassName;
        this.version = version;
        this.runPolicy = runPolicy;
    }

    public ITaskRunPolicy getRunPolicy() {
        return runPolicy;
    }

    public ITaskDataLoader getTaskDataLoader() {
        return taskDataLoader;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getTaskClassName() {
        return taskClassName;
    }

    public int getLoadDataIntervalInSeconds() {
        return loadDataIntervalInSeconds;
    }

    public String getVersion() {
        return version;
    }

    /**
     * @return distributionPolicy
     */
    public ITaskDistributionPolicy getDistributionPolicy() {
        return distributionPolicy;
    }

    protected Lock getTaskTypeLock() {
        return taskTypeLock;
    }

    protected Lock getTaskExecutionLock() {
        return taskExecutionLock;
    }

    public static class TaskConfigBuilder {

        private ITaskRunPolicy runPolicy;
        private ITaskDataLoader taskDataLoader;
        private String taskType;
        private String taskClassName;
        /**
         * Fields start from these defaults; a builder made with the three-argument constructor
         * gets fresh locks.
         */
        private String version = "v1";
        private int loadDataIntervalInSeconds;
        private ITaskDistributionPolicy distributionPolicy;
        private Lock taskTypeLock = new ReentrantLock();
        private Lock taskExecutionLock = new ReentrantLock();



        /**
         * Create a builder that is pre-populated with the values supplied from
         * the parameter
         *
         * @param taskConfig
         */
        public TaskConfigBuilder(TaskConfig taskConfig) {
            // Every field, including the locks and the loader object, is taken by reference, so
            // the rebuilt config shares them with the source; setters on this builder change only
            // the new config's references.
            this.runPolicy = taskConfig.runPolicy;
            this.distributionPolicy = taskConfig.distributionPolicy;
            this.taskClassName = taskConfig.taskClassName;
            this.loadDataIntervalInSeconds = taskConfig.loadDataIntervalInSeconds;
            this.taskDataLoader = taskConfig.taskDataLoader;
            this.taskExecutionLock = taskConfig.taskExecutionLock;
            this.taskTypeLock = taskConfig.taskTypeLock;
            this.taskType = taskConfig.taskType;
            this.version = taskConfig.version;
        }

        /**
         * Starts from version v1, no loader, interval 0, no distribution policy and new locks.
         */
        public TaskConfigBuilder(String taskType, String taskClassName, ITaskRunPolicy runPolicy) {
            super();
            this.taskType = taskType;
            this.taskClassName = taskClassName;
            this.runPolicy = runPolicy;
        }


        /**
         * Set task version. Default v1.
         *
         * @param version
         */
        public TaskConfigBuilder setVersion(String version) {
            // A null or empty version makes build fail.
            this.version = version;
            return this;
        }

        /**
         * Set task data loader. Optional.
         *
         * @param taskDataLoader
         */
        public TaskConfigBuilder setTaskDataLoader(ITaskDataLoader taskDataLoader) {
            this.taskDataLoader = taskDataLoader;
            return this;
        }

        /**
         * Set task run policy
         */
        public TaskConfigBuilder setTaskRunPolicy(ITaskRunPolicy taskRunPolicy) {
            this.runPolicy = taskRunPolicy;
            return this;
        }

        /**
         * Used only when a data loader is set; RegistrationDataLoaderTask multiplies it by 1000 to
         * get the gap in milliseconds between loads.
         */
        public TaskConfigBuilder setLoadDataIntervalInSeconds(int loadDataIntervalInSeconds) {
            this.loadDataIntervalInSeconds = loadDataIntervalInSeconds;
            return this;
        }

        /**
         * Returns currently set distributionPolicy
         */
        public ITaskDistributionPolicy getDistributionPolicy() {
            return distributionPolicy;
        }

        /**
         * Set task distribution stategy.
         *
         * Optional.
         *
         */
        public TaskConfigBuilder setDistributionStrategy(ITaskDistributionPolicy distributionPolicy) {
            // Takes the whole policy; its strategy is checked only in build.
            this.distributionPolicy = distributionPolicy;
            return this;
        }

        /**
         * Returns currently set runPolicy
         */
        public ITaskRunPolicy getRunPolicy() {
            return runPolicy;
        }

        /**
         * Returns currently set taskDataLoader
         */
        public ITaskDataLoader getTaskDataLoader() {
            return taskDataLoader;
        }

        /**
         * Returns currently set taskType
         */
        public String getTaskType() {
            return taskType;
        }

        /**
         * Returns currently set taskClassName
         */
        public String getTaskClassName() {
            return taskClassName;
        }

        /**
         * Returns currently set version
         */
        public String getVersion() {
            return version;
        }

        /**
         * Returns currently set loadDataIntervalInSeconds
         */
        public int getLoadDataIntervalInSeconds() {
            return loadDataIntervalInSeconds;
        }

        public TaskConfig build() {

            // Required fields are checked in this order, and the first missing one throws
            // IllegalArgumentException; empty strings count as missing.
            if (taskType == null || taskType.isEmpty()) {
                throw new IllegalArgumentException("taskType cannot be null");
            }

            if (taskClassName == null || taskClassName.isEmpty()) {
                throw new IllegalArgumentException("taskClassName cannot be null");
            }

            if (version == null || version.isEmpty()) {
                throw new IllegalArgumentException("version cannot be null");
            }

            if (runPolicy == null) {
                throw new IllegalArgumentException("runPolicy cannot be null");
            }

            // The distribution policy is checked before the config object is made and the data
            // loader after, so a bad loader setting throws only after a config has been created,
            // which is then dropped.
            checkDistributionPolicy();

            TaskConfig taskConfig = new TaskConfig(taskType, taskClassName, version, runPolicy);
            checkTaskDataLoader(taskConfig);
            // These are set after construction because the private constructor takes only the four
            // required fields.
            taskConfig.distributionPolicy = distributionPolicy;
            taskConfig.taskTypeLock = taskTypeLock;
            taskConfig.taskExecutionLock = taskExecutionLock;
            return taskConfig;

        }

        private void checkDistributionPolicy() {
            // Having no distribution policy is allowed; a policy that is set must use ROUND_ROBIN
            // or ROUND_ROBIN_STICKY.
            if (distributionPolicy == null) {
                return;
            }
            if (distributionPolicy.getDistributionStrategy() != TaskDistributionStrategy.ROUND_ROBIN
                    && distributionPolicy.getDistributionStrategy() != TaskDistributionStrategy.ROUND_ROBIN_STICKY) {
                throw new IllegalArgumentException("distributionStrategy only supports round robin (0) or round robin sticky (1)");
            }
        }

        private void checkTaskDataLoader(TaskConfig taskConfig) {
            // Without a loader the interval is never copied, so setLoadDataIntervalInSeconds alone
            // has no effect; with a loader, an interval of 0 or less is rejected.
            if (taskDataLoader != null) {
                if (loadDataIntervalInSeconds <= 0) {
                    throw new IllegalArgumentException("loadDataIntervalInSeconds should be set for INSTANCES scope");
                }

                taskConfig.loadDataIntervalInSeconds = loadDataIntervalInSeconds;
                taskConfig.taskDataLoader = taskDataLoader;
            }
        }
    }
}
