package com.syratec.core.task.spec;

import com.syratec.core.task.spec.client.ITask;
import com.syratec.core.task.spec.server.impl.TaskContext;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A task of the tests: records what the library calls on it. A task whose type starts with "failing" throws in
 * start, one whose type starts with "stubborn" throws in stop; a task id in UNHEALTHY reports false once from
 * checkStatus.
 */
public class RecordingTask implements ITask {

    /**
     * Entries are "<event> <taskId>", e.g. "start test/hello/d1". count matches whole entries
     * only.
     */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    public static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();
    public static final Set<String> UNHEALTHY = ConcurrentHashMap.newKeySet();
    public static final Map<String, String> STOP_REASONS = new ConcurrentHashMap<>();

    public static long count(String event, String taskId) {
        return EVENTS.stream().filter((event + " " + taskId)::equals).count();
    }

    @Override
    public void init(TaskContext context) {
        EVENTS.add("init " + context.getTaskId());
    }

    @Override
    public void start(TaskContext context) {
        EVENTS.add("start " + context.getTaskId());
        // Added before the throw, so a failing start still counts as running; stop removes it
        // before its own throw.
        RUNNING.add(context.getTaskId());
        if (context.getTaskType().startsWith("failing")) {
            throw new IllegalStateException("start failed");
        }
    }

    @Override
    public void onError(TaskContext context, Throwable e) {
        EVENTS.add("error " + context.getTaskId());
    }

    @Override
    public void stop(TaskContext context) {
        EVENTS.add("stop " + context.getTaskId());
        // Only the latest stop reason of a task id is kept.
        STOP_REASONS.put(context.getTaskId(), context.getTaskState().getStopReason());
        RUNNING.remove(context.getTaskId());
        if (context.getTaskType().startsWith("stubborn")) {
            throw new IllegalStateException("stop failed");
        }
    }

    @Override
    public boolean checkStatus(TaskContext context) {
        // remove is true just once, so an id reports unhealthy for one check and healthy after.
        return !UNHEALTHY.remove(context.getTaskId());
    }
}
