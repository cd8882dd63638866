/*
 * Checks the status values of a freshly started test node's monitor, then waits for a registered
 * type's tasks, including data added later by a second manager.
 */
package com.syratec.core.task.spec;

import static com.syratec.core.task.spec.TestNode.await;
import static org.junit.Assert.assertEquals;

import com.syratec.core.task.spec.client.TaskScope;
import com.syratec.core.task.spec.monitor.ITaskMonitor;
import com.syratec.core.task.spec.server.impl.TaskRegistrationManager;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

/** Start a node */
public class NodeStartTest {

    @ClassRule
    public static final TestNode NODE = new TestNode();

    @Test
    public void startedNodeRunsTheTasksOfARegisteredType() throws Exception {
        ITaskMonitor monitor = TestNode.monitor();
        assertEquals(1, monitor.getStatus());
        assertEquals(2, monitor.getState());
        assertEquals(1, monitor.getLEProviderConnectionState());

        // Registers config and data for hello; the second manager below adds data only, to this
        // same type.
        TestNode.manager.register(TestNode.config("hello", TaskScope.DOMAIN), TestNode.domains("d1", "d2"));
        await("both tasks running", () -> RecordingTask.RUNNING.containsAll(List.of("test/hello/d1", "test/hello/d2")));

        // a second manager in the same JVM works on the node already started
        new TaskRegistrationManager("test", TestNode.properties).registerTaskData("hello", TestNode.domains("d3"));
        // d3 runs on the node already started, next to d1 and d2.
        await("its task running", () -> RecordingTask.RUNNING.contains("test/hello/d3"));
    }
}
