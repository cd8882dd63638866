package com.syratec.core.task.spec.server.impl;

import com.syratec.core.task.spec.client.ITask;
import com.syratec.core.task.spec.client.ITaskRunPolicy;

import java.lang.reflect.InvocationTargetException;

/**
 *
 * Context for a configured task. A context is created from a {@link TaskData}
 * and a {@link TaskConfig}. The task id is constructed from the task config,
 * the task data and the instance sequence.
 *
 *
 */
public class TaskContext {

    private ITask task;
    private TaskConfig taskConfig;
    private TaskData taskData;
    private TaskState taskState;
    private String taskInstanceId;
    private String taskId;
    private String instanceSequence;

    private boolean markForDeletion;

    /**
     * time when this task was created. This is not the same as task "start
     * timestamp".
     */
    private long creationTimestamp;

    private int checkStatusTries = 0;

    public TaskContext(TaskData taskData, TaskConfig taskConfig) {
        this(taskData, taskConfig, null);
    }

    /**
     * taskInstanceId and taskId are computed once here. setInstanceSequence does not change them
     * later.
     */
    public TaskContext(TaskData taskData, TaskConfig taskConfig, String instanceSequence) {
        super();
        this.taskState = new TaskState();
        this.taskData = taskData;
        this.taskConfig = taskConfig;
        this.instanceSequence = instanceSequence;
        this.taskInstanceId = TaskUtil.getTaskInstanceId(taskConfig, this.taskData, instanceSequence);
        this.taskId = TaskUtil.getTaskId(taskConfig, this.taskData, this.instanceSequence);

    }

    /**
     * One task instance per context, created from taskClassName by reflection and reused until
     * clearTask. The class needs a no-arg constructor accessible from here, or this throws.
     */
    ITask createTask()
            throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException,
            ClassNotFoundException {

        synchronized (this) {
            if (this.task == null) {
                this.task = (ITask)
                        Class.forName(taskConfig.getTaskClassName()).getDeclaredConstructor().newInstance();
            }
        }
        // Outside the lock, and reset on every call, even when an existing instance is returned.
        creationTimestamp = System.currentTimeMillis();
        return task;

    }

    ITask getTask() {
        return task;
    }

    public TaskData getTaskData() {
        return taskData;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public String getTaskId() {
        return taskId;
    }

    public TaskState getTaskState() {
        return taskState;
    }

    public ITaskRunPolicy getRunPolicy() {
        return taskConfig.getRunPolicy();
    }

    public String getTaskType() {
        return taskConfig.getTaskType();
    }

    public TaskConfig getTaskConfig() {
        return taskConfig;
    }

    /**
     * @return the instanceSequence
     */
    public String getInstanceSequence() {
        return instanceSequence;
    }

    /**
     * @param instanceSequence the instanceSequence to set
     */
    public void setInstanceSequence(String instanceSequence) {
        this.instanceSequence = instanceSequence;
    }

    /**
     * @return the markForDeletion
     */
    public boolean isMarkForDeletion() {
        return markForDeletion;
    }

    /**
     * @param markForDeletion the markForDeletion to set
     */
    public void setMarkForDeletion(boolean markForDeletion) {
        this.markForDeletion = markForDeletion;
    }

    void clearTask() {
        this.task = null;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    /**
     * @return checkStatusTries
     */
    public int incrCheckStatusTries() {
        // Returns the new count, so the first call after a reset returns 1.
        return ++checkStatusTries;
    }

    public void resetCheckStatusTries() {
        checkStatusTries = 0;
    }
}
