/*
 * Wraps an integer distribution strategy behind ITaskDistributionPolicy, with no setter on the
 * built object. The private constructor means instances come from TaskDistributionPolicyBuilder,
 * whose build copies the builder's current value.
 */
package com.syratec.core.task.spec.server.impl;

import com.syratec.core.task.spec.client.ITaskDistributionPolicy;

/**
 * The class defines the task distribution policy.
 */
public class TaskDistributionPolicy implements ITaskDistributionPolicy {

    private int distributionStrategy;

    private TaskDistributionPolicy(final int distributionStrategy) {
        this.distributionStrategy = distributionStrategy;
    }

    @Override
    public int getDistributionStrategy() {
        return distributionStrategy;
    }

    /**
     * Task Distribution policy builder to build DistributionPolicy
     */
    public static class TaskDistributionPolicyBuilder {

        /**
         * The strategy defaults to 0 when setDistributionStrategy is never called, so build then
         * yields strategy 0.
         */
        private int distributionStrategy;

        public int getDistributionStrategy() {
            return distributionStrategy;
        }

        /**
         * The setter returns the builder itself so calls can be chained before build.
         */
        public TaskDistributionPolicyBuilder setDistributionStrategy(final int distributionStrategy) {
            this.distributionStrategy = distributionStrategy;
            return this;
        }

        /**
         * builds the task distribution policy.
         */
        public TaskDistributionPolicy build() {
            return new TaskDistributionPolicy(distributionStrategy);
        }
    }
}
