/*
 * Shuts the node down through its JMX monitor, then checks that every task has stopped and what
 * the monitor reports afterwards. It first registers one elected domain task and one
 * application-instance task, so that both kinds are running when the shutdown happens.
 */
package com.syratec.core.task.spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syratec.core.task.spec.client.TaskScope;
import com.syratec.core.task.spec.monitor.ITaskMonitor;
import com.syratec.core.task.spec.server.impl.TaskData;

import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;

/** Shut a node down */
public class ShutdownTest {

    @ClassRule
    public static final TestNode NODE = new TestNode();

    @Test
    public void shutdownOverJmxStopsTheTasks() throws Exception {
        TestNode.manager.register(TestNode.config("elected", TaskScope.DOMAIN), TestNode.domains("d1"));
        TestNode.manager.register(TestNode.config("local", TaskScope.APPLICATION_INSTANCE),
                Set.of(new TaskData.TaskDataBuilder().build()));
        TestNode.awaitRunning("test/elected/d1", "test/local");
        ITaskMonitor monitor = TestNode.monitor();

        // The assertions follow at once, so shutdown is expected to have stopped the tasks by the
        // time it returns.
        monitor.shutdown();
        assertTrue(RecordingTask.RUNNING.isEmpty());
        assertEquals(0, monitor.getStatus());
        assertEquals(4, monitor.getState());
        assertEquals(0, monitor.getLEProviderConnectionState());
    }
}
