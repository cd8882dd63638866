/*
 * Holds a task type's run policy: a scope that must be one of TaskScope's valid values, a count of
 * active instances and an optional run interval. Callers outside the class create policies only
 * through TaskRunPolicyBuilder, whose build method validates the scope, raises the instance count
 * to at least 1 and copies the interval in.
 */
package com.syratec.core.task.spec.server.impl;

import com.syratec.core.task.spec.client.ITaskRunPolicy;
import com.syratec.core.task.spec.client.TaskScope;

public class TaskRunPolicy implements ITaskRunPolicy
{
    /**
     * The -1 default stays only with the no-argument constructor; build always passes a scope that
     * has passed validation.
     */
    private int scope = -1;
    private int activeInstances;
    private int runIntervalInSeconds;

    private TaskRunPolicy()
    {
    }

    private TaskRunPolicy(int taskScope, int activeInstances)
    {
        this.scope = taskScope;
        this.activeInstances = activeInstances;
    }

    @Override
    public int getActiveTaskInstances()
    {
        return activeInstances;
    }

    @Override
    public int getScope()
    {
        return scope;
    }

    public int getRunIntervalInSeconds()
    {
        return runIntervalInSeconds;
    }

    public boolean isScheduled()
    {
        // An interval of 0 or less, the default, means the task is not run on a schedule.
        return runIntervalInSeconds > 0;
    }


    public static class TaskRunPolicyBuilder
    {
        private int scope;
        private int activeInstances;
        private int runIntervalInSeconds;

        public TaskRunPolicyBuilder(int scope)
        {
            this.scope = scope;
        }

        /**
         * Copies every field so a changed policy can be derived from an existing one, e.g. new
         * TaskRunPolicyBuilder(policy).setRunIntervalInSeconds(60).build().
         */
        public TaskRunPolicyBuilder(TaskRunPolicy taskRunPolicy)
        {
            this.activeInstances = taskRunPolicy.activeInstances;
            this.runIntervalInSeconds = taskRunPolicy.runIntervalInSeconds;
            this.scope = taskRunPolicy.scope;
        }
        public TaskRunPolicyBuilder setActiveInstances(int activeInstances)
        {
            this.activeInstances = activeInstances;
            return this;
        }

        public TaskRunPolicyBuilder setRunIntervalInSeconds(int runIntervalInSeconds)
        {
            this.runIntervalInSeconds = runIntervalInSeconds;
            return this;
        }

        public int getScope()
        {
            return this.scope;
        }

        public int getActiveInstances()
        {
            return this.activeInstances;
        }

        public int getRunIntervalInSeconds()
        {
            return this.runIntervalInSeconds;
        }

        public TaskRunPolicy build()
        {
            // Throws IllegalArgumentException for any scope outside TaskScope.getValidScopeList().
            if (!TaskScope.getValidScopeList().contains(scope))
            {
                throw new IllegalArgumentException("Invalid scope = " + scope);
            }

            // Zero or negative instance counts, including the builder default of 0, become 1.
            if (activeInstances <= 0)
            {
                activeInstances = 1;
            }
            TaskRunPolicy taskRunPolicy = new TaskRunPolicy(scope, activeInstances);
            // The interval is not validated; a negative value only makes isScheduled return false.
            taskRunPolicy.runIntervalInSeconds = runIntervalInSeconds;

            return taskRunPolicy;
        }

    }


}
