package com.syratec.core.task.spec.client;

import com.syratec.core.task.spec.server.impl.TaskConfig;
import com.syratec.core.task.spec.server.impl.TaskData;

import java.util.List;

/**
 * This interface loads all data which is needed to run a task.
 * User defined data loader classes needs to implement this interface
 * Need to implement getData() method which return List of TaskData object
 */
public interface ITaskDataLoader {

    /**
     * Return List of TaskData which can be usefull for task execution.
     */
    List<TaskData> getData(TaskConfig config);
}
