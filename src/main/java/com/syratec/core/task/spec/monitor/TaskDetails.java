/*
 * Collects TaskDetail entries in insertion order, one at a time or from a list, and is the type
 * JMXMonitorClient parses the details JSON into.
 */
package com.syratec.core.task.spec.monitor;

import java.util.ArrayList;
import java.util.List;

public class TaskDetails {
    private List<TaskDetail> details = new ArrayList<>();

    public void add(TaskDetail taskDetail) {
        details.add(taskDetail);
    }

    public void add(List<TaskDetail> taskDetails) {
        details.addAll(taskDetails);
    }

    /**
     * Returns the internal list itself, so changes made by the caller show up here.
     */
    public List<TaskDetail> getTaskDetails() {
        return details;
    }

    /**
     * Each entry is wrapped in braces and followed by a comma, including the last one: two entries
     * give [{...},{...},] and no entries give [].
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for(TaskDetail detail: details) {
            sb.append("{").append(detail.toString()).append("},");
        }
        sb.append("]");
        return sb.toString();
    }
}
