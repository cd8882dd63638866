/*
 * Mutable bean summarising one task type: its scope code, its expected and scheduled task counts,
 * and an ordered list of TaskInfo locations that grows through the add methods.
 */
package com.syratec.core.task.spec.monitor;

import java.util.ArrayList;
import java.util.List;

public class TaskTypeDetail {

    private int expectedNumTasks;
    private int scheduledNumTasks;
    private int taskScope;
    private String taskType;
    /**
     * Starts empty rather than null, so add and getTaskInfos work on a new object; getTaskInfos
     * hands out this same list.
     */
    private List<TaskInfo> infos = new ArrayList<>();

    public void add(TaskInfo taskInfo) {
        infos.add(taskInfo);
    }

    /**
     * Appends every element in order; a null list throws NullPointerException from
     * ArrayList.addAll.
     */
    public void add(List<TaskInfo> taskInfos) {
        infos.addAll(taskInfos);
    }

    public List<TaskInfo> getTaskInfos() {
        return infos;
    }

    public int getExpectedNumTasks() {
        return expectedNumTasks;
    }

    public void setExpectedNumTasks(int expectedNumTasks) {
        this.expectedNumTasks = expectedNumTasks;
    }

    public int getScheduledNumTasks() {
        return scheduledNumTasks;
    }

    public void setScheduledNumTasks(int scheduledNumTasks) {
        this.scheduledNumTasks = scheduledNumTasks;
    }

    public int getTaskScope() {
        return taskScope;
    }

    public void setTaskScope(int taskScope) {
        this.taskScope = taskScope;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
}
