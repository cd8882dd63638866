/*
 * Drives one test node through its JMX monitor: evicting leaders by task id and by type,
 * refreshing a task, unregistering a type, and disabling then re-enabling a domain, each checked
 * against RecordingTask's start and stop counts. With one node every evicted task is elected again
 * there, so its start count grows by one per eviction.
 */
package com.syratec.core.task.spec;

import static com.syratec.core.task.spec.TestNode.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syratec.core.task.spec.client.TaskScope;
import com.syratec.core.task.spec.monitor.ITaskMonitor;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

/** Steering a node through its monitor over JMX */
public class MonitorControlTest {

    @ClassRule
    public static final TestNode NODE = new TestNode();

    /**
     * The stop reason the tasks see when the monitor evicts them.
     */
    private static final String EVICTED = "Eviction Requested from TaskMonitor";

    @Test
    public void monitorEvictsRefreshesAndUnregisters() throws Exception {
        TestNode.manager.register(TestNode.config("steered", TaskScope.DOMAIN), TestNode.domains("d1", "d2"));
        await("both tasks", () -> RecordingTask.RUNNING.containsAll(List.of("test/steered/d1", "test/steered/d2")));
        ITaskMonitor monitor = TestNode.monitor();

        assertTrue(monitor.evictLeaderByTaskId("test/steered/d1"));
        // Asserted at once: the task's stop has run by the time evictLeaderByTaskId returns.
        assertEquals(EVICTED, RecordingTask.STOP_REASONS.get("test/steered/d1"));
        // the only node is elected again
        await("d1 running again", () -> RecordingTask.count("start", "test/steered/d1") == 2);
        // An id with no task gives false rather than an exception.
        assertFalse(monitor.evictLeaderByTaskId("test/steered/d9"));

        assertTrue(monitor.evictLeaderByTaskType("steered"));
        // d1's second stop is checked without waiting, as is d2's stop reason.
        assertEquals(2, RecordingTask.count("stop", "test/steered/d1"));
        assertEquals(EVICTED, RecordingTask.STOP_REASONS.get("test/steered/d2"));
        await("both started again", () -> RecordingTask.count("start", "test/steered/d1") == 3
                && RecordingTask.count("start", "test/steered/d2") == 2);
        TestNode.awaitRunning("test/steered/d2");

        // A refresh is one stop and one start: d2 goes from 2 to 3 starts and from 1 to 2 stops.
        assertTrue(monitor.refreshLeaderTask("test/steered/d2"));
        await("d2 refreshed", () -> RecordingTask.count("start", "test/steered/d2") == 3);
        assertEquals(2, RecordingTask.count("stop", "test/steered/d2"));

        assertTrue(monitor.unRegister("steered"));
        await("the type removed", () -> !monitor.getTaskTypes().contains("steered"));
        // Checked right after the type disappears: both tasks have stopped by then.
        assertFalse(RecordingTask.RUNNING.contains("test/steered/d1") || RecordingTask.RUNNING.contains("test/steered/d2"));
    }

    @Test
    public void disabledDomainStaysDownUntilReEnabled() throws Exception {
        TestNode.manager.register(TestNode.config("tenant", TaskScope.DOMAIN), TestNode.domains("x1", "x2"));
        await("both tasks", () -> RecordingTask.RUNNING.containsAll(List.of("test/tenant/x1", "test/tenant/x2")));
        ITaskMonitor monitor = TestNode.monitor();

        // The disabled flag is set before the call returns; x1 stops on a later pass.
        monitor.disableDomainTasks("x1");
        assertTrue(monitor.isDomainDisabled("x1"));
        await("x1 stopped", () -> !RecordingTask.RUNNING.contains("test/tenant/x1"));
        // x2 elected again shows that the task monitor ran since, and left x1 down
        monitor.evictLeaderByTaskId("test/tenant/x2");
        await("x2 running again", () -> RecordingTask.count("start", "test/tenant/x2") == 2);
        assertFalse(RecordingTask.RUNNING.contains("test/tenant/x1"));

        // Re-enabling clears the flag at once, and x1 comes back later.
        monitor.reEnableDomainTasks("x1");
        assertFalse(monitor.isDomainDisabled("x1"));
        await("x1 running again", () -> RecordingTask.RUNNING.contains("test/tenant/x1"));
    }
}
