/*
 * Tests how the node of the TestNode class rule registers task types with their data, runs one
 * task per data item, and stops tasks when their data or type is unregistered. All tests share one
 * node and manager, so each test uses a type name of its own. The tests poll RecordingTask's
 * running set and counters, and they expect task ids of the form test/type/data id, where test is
 * the manager's name.
 */
package com.syratec.core.task.spec;

import static com.syratec.core.task.spec.TestNode.await;
import static com.syratec.core.task.spec.TestNode.config;
import static com.syratec.core.task.spec.TestNode.domains;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syratec.core.task.spec.client.TaskScope;
import com.syratec.core.task.spec.server.impl.BeanManager;
import com.syratec.core.task.spec.server.impl.TaskConfig;
import com.syratec.core.task.spec.server.impl.TaskContext;
import com.syratec.core.task.spec.server.impl.TaskData;
import com.syratec.core.task.spec.server.impl.TaskRunPolicy;
import com.syratec.core.task.spec.server.impl.TaskRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.ClassRule;
import org.junit.Test;

/** Register task types and their data, and remove them */
public class RegistrationTest {

    @ClassRule
    public static final TestNode NODE = new TestNode();

    @Test
    public void registerRunsOneTaskPerDataItemByScope() throws Exception {
        // data that cannot be added leaves the type unregistered
        assertThrows(RuntimeException.class, () -> TestNode.manager.register(config("farms", TaskScope.FARM), null));
        // This succeeds only because the failed call above left no farms type behind; registering
        // a known type again throws, as the last assertion shows.
        TestNode.manager.register(config("farms", TaskScope.FARM),
                Set.of(new TaskData.TaskDataBuilder().setFarmId("f1").build()));
        TestNode.manager.register(config("centers", TaskScope.DATA_CENTER),
                Set.of(new TaskData.TaskDataBuilder().setDataCenterId("c1").build()));
        // Application-instance scope takes data with no ids, and its task id then has no data
        // part: test/everywhere.
        TestNode.manager.register(config("everywhere", TaskScope.APPLICATION_INSTANCE),
                Set.of(new TaskData.TaskDataBuilder().build()));

        await("a task per type", () -> RecordingTask.RUNNING.containsAll(
                List.of("test/farms/f1", "test/centers/c1", "test/everywhere")));
        // The same type name is refused even when the data differs.
        assertThrows(TaskRuntimeException.class,
                () -> TestNode.manager.register(config("farms", TaskScope.FARM), domains("d1")));
    }

    @Test
    public void scheduledTaskStartsEveryRunInterval() throws Exception {
        for (String taskType : new String[] {"ticking", "stubborn"}) {
            TestNode.manager.register(new TaskConfig.TaskConfigBuilder(taskType, RecordingTask.class.getName(),
                    new TaskRunPolicy.TaskRunPolicyBuilder(TaskScope.DOMAIN).setRunIntervalInSeconds(1).build())
                    .build(), domains("d1"));
        }

        await("a second start", () -> RecordingTask.count("start", "test/ticking/d1") == 2);
        // There are two starts but only one init: init is counted once per task, and start once
        // per run.
        assertEquals(1, RecordingTask.count("init", "test/ticking/d1"));

        // a stop that throws still ends the runs
        TestNode.awaitRunning("test/stubborn/d1");
        // The eviction goes through the JMX monitor, as an outside client would do it.
        TestNode.monitor().evictLeaderByTaskId("test/stubborn/d1");
        // The counts are taken after the eviction, and ticking serves as a clock: two more of its
        // starts take at least two run intervals, long enough for stubborn to have started again
        // if its runs had not ended.
        long starts = RecordingTask.count("start", "test/stubborn/d1");
        long ticks = RecordingTask.count("start", "test/ticking/d1");
        await("two more runs of another task", () -> RecordingTask.count("start", "test/ticking/d1") >= ticks + 2);
        assertEquals(starts, RecordingTask.count("start", "test/stubborn/d1"));
    }

    @Test
    public void dataLoaderItemsBecomeTasksUntilTheLoaderDropsThem() throws Exception {
        // A copy-on-write list, because the loader lambda reads it while the test thread removes
        // from it; the loader hands back a new copy on each call.
        List<TaskData> loaded = new CopyOnWriteArrayList<>(domains("d1", "d2"));
        // Registered without data, so every item comes from the loader, which runs once a second.
        TestNode.manager.register(new TaskConfig.TaskConfigBuilder("loaded", RecordingTask.class.getName(),
                new TaskRunPolicy.TaskRunPolicyBuilder(TaskScope.DOMAIN).build())
                .setTaskDataLoader(taskConfig -> new ArrayList<>(loaded)).setLoadDataIntervalInSeconds(1).build());
        await("the loaded tasks", () -> RecordingTask.RUNNING.containsAll(List.of("test/loaded/d1", "test/loaded/d2")));

        // This relies on TaskData equality: a new item with the same domain id removes the loaded
        // one.
        loaded.removeAll(domains("d1"));
        await("the dropped task stopped", () -> !RecordingTask.RUNNING.contains("test/loaded/d1"));
        await("its data removed", () -> TestNode.manager.getTaskData("loaded").equals(domains("d2")));
        assertTrue(RecordingTask.RUNNING.contains("test/loaded/d2"));
    }

    @Test
    public void registerTaskDataStartsNewTasks() throws Exception {
        TestNode.manager.register(config("growing", TaskScope.DOMAIN), domains("d1"));
        TestNode.manager.registerTaskData("growing", domains("d2"));

        await("both tasks", () -> RecordingTask.RUNNING.containsAll(List.of("test/growing/d1", "test/growing/d2")));
        // An empty data set and an empty type name are both refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> TestNode.manager.registerTaskData("growing", Collections.emptySet()));
        assertThrows(IllegalArgumentException.class, () -> TestNode.manager.registerTaskData("", domains("d3")));
    }

    @Test
    public void unRegisterDataStopsAndRemovesItsTasks() throws Exception {
        TestNode.manager.register(config("shrinking", TaskScope.DOMAIN), domains("d1", "d2"));
        await("both tasks", () -> RecordingTask.RUNNING.containsAll(List.of("test/shrinking/d1", "test/shrinking/d2")));

        TestNode.manager.unRegister("shrinking", domains("d1"));
        // Exactly one stop for d1, while d2 goes on running.
        await("d1 stopped", () -> RecordingTask.count("stop", "test/shrinking/d1") == 1);
        await("d1 removed", () -> TestNode.manager.getTaskData("shrinking").equals(domains("d2")));
        assertTrue(RecordingTask.RUNNING.contains("test/shrinking/d2"));

        // a context of the caller's own, unregistered at once, stops the registered task
        TestNode.awaitRunning("test/shrinking/d2");
        // Builds a fresh TaskContext from d2's data and the registered config; the stop is counted
        // right after the call, with no await, so the test expects this unRegister to finish the
        // stop before it returns.
        BeanManager.getTaskManager().unRegister(new TaskContext(domains("d2").iterator().next(),
                TestNode.manager.getTaskConfig("shrinking")), true);
        assertEquals(1, RecordingTask.count("stop", "test/shrinking/d2"));
    }

    @Test
    public void unRegisterTypeStopsItsTasksAndRemovesIt() throws Exception {
        TestNode.manager.register(config("gone", TaskScope.DOMAIN), domains("d1", "d2"));
        await("both tasks", () -> RecordingTask.RUNNING.containsAll(List.of("test/gone/d1", "test/gone/d2")));

        // Right after unRegister, the type already refuses new data, even before its config is
        // seen to be gone.
        TestNode.manager.unRegister("gone");
        assertThrows(TaskRuntimeException.class, () -> TestNode.manager.registerTaskData("gone", domains("d3")));
        await("the type removed", () -> TestNode.manager.getTaskConfig("gone") == null);
        assertEquals(1, RecordingTask.count("stop", "test/gone/d1"));
        assertEquals(1, RecordingTask.count("stop", "test/gone/d2"));
    }
}
