/*
 * Tests how the node handles tasks through their life: the exception handler is called when a task
 * class cannot be instantiated, init runs once per start, a failing start reaches onError, and the
 * periodic health check refreshes or evicts a task that reports itself unhealthy. All tests share
 * one node, so each one uses a task type of its own.
 */
package com.syratec.core.task.spec;

import static com.syratec.core.task.spec.TestNode.await;
import static org.junit.Assert.assertEquals;

import com.syratec.core.task.spec.client.TaskScope;
import com.syratec.core.task.spec.server.impl.TaskConfig;
import com.syratec.core.task.spec.server.impl.TaskRunPolicy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.ClassRule;
import org.junit.Test;

/** The exception handler, task errors and the task health check */
public class TaskLifeCycleTest {

    @ClassRule
    public static final TestNode NODE = new TestNode();

    @Test
    public void exceptionHandlerIsToldWhenATaskCannotBeCreated() throws Exception {
        Map<String, Throwable> errors = new ConcurrentHashMap<>();
        TestNode.manager.registerExceptionHandler((context, e) -> errors.put(context.getTaskId(), e));
        // a class that does not exist, and one without a constructor without arguments
        for (String className : new String[] {"com.example.MissingTask", "java.lang.Integer"}) {
            // The type is the simple class name, so the ids come out as test/MissingTask/d1 and
            // test/Integer/d1.
            String taskType = className.substring(className.lastIndexOf('.') + 1);
            TestNode.manager.register(new TaskConfig.TaskConfigBuilder(taskType, className,
                    new TaskRunPolicy.TaskRunPolicyBuilder(TaskScope.DOMAIN).build()).build(), TestNode.domains("d1"));
        }

        await("the handler told of both", () -> errors.size() == 2);
        // Comparing with getClass demands these exact exception classes, not subclasses or
        // wrappers.
        assertEquals(ClassNotFoundException.class, errors.get("test/MissingTask/d1").getClass());
        assertEquals(NoSuchMethodException.class, errors.get("test/Integer/d1").getClass());
    }

    @Test
    public void eachStartCallsInitOnce() throws Exception {
        TestNode.manager.register(TestNode.config("once", TaskScope.DOMAIN), TestNode.domains("d1"));

        await("the task running", () -> RecordingTask.RUNNING.contains("test/once/d1"));
        assertEquals(1, RecordingTask.count("init", "test/once/d1"));
    }

    @Test
    public void startThatThrowsReachesOnError() throws Exception {
        TestNode.manager.register(TestNode.config("failing", TaskScope.DOMAIN), TestNode.domains("d1"));

        // Expects onError to be recorded exactly once for this type's failing start.
        await("onError", () -> RecordingTask.count("error", "test/failing/d1") == 1);
    }

    @Test
    public void taskReportingFalseIsRefreshedOrEvicted() throws Exception {
        String taskId = "test/health/d1";
        TestNode.manager.register(TestNode.config("health", TaskScope.DOMAIN), TestNode.domains("d1"));
        await("the task running", () -> RecordingTask.RUNNING.contains(taskId));

        RecordingTask.UNHEALTHY.add(taskId);
        // With the default check action the task is refreshed: one stop with reason LeaderChanged,
        // then a second start.
        await("a refresh", () -> RecordingTask.count("start", taskId) == 2);
        assertEquals(1, RecordingTask.count("stop", taskId));
        assertEquals("LeaderChanged", RecordingTask.STOP_REASONS.get(taskId));

        // This changes the shared Properties while the node runs; the eviction awaited next shows
        // that the node reads the setting again.
        TestNode.properties.setProperty("le.task.checkstatus.action", "evict");
        RecordingTask.UNHEALTHY.add(taskId);
        // The eviction is the second stop, and it carries its own reason.
        await("an eviction", () -> RecordingTask.count("stop", taskId) == 2);
        assertEquals("Evicting based on check status", RecordingTask.STOP_REASONS.get(taskId));
        // the leadership is free again: this node, the only one, is elected once more
        await("the task running again", () -> RecordingTask.count("start", taskId) == 3);
    }
}
