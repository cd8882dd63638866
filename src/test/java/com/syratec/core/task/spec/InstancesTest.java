/*
 * Registers a domain-scoped type on one test node, changes how many instances run per data item,
 * and after each step waits until the running task ids, the run policy and the monitor's counts
 * agree. With one instance per item the task id is the item's own; with n instances each item gets
 * ids ending /1 to /n.
 */
package com.syratec.core.task.spec;

import static com.syratec.core.task.spec.TestNode.await;
import static org.junit.Assert.assertEquals;

import com.syratec.core.task.spec.client.TaskScope;
import com.syratec.core.task.spec.server.impl.TaskConfig;
import com.syratec.core.task.spec.server.impl.TaskRunPolicy;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Test;

/** Several instances per data item */
public class InstancesTest {

    @ClassRule
    public static final TestNode NODE = new TestNode();

    /**
     * The trailing slash keeps one type's prefix from matching another type whose name begins with
     * it.
     */
    private static Set<String> running(String taskType) {
        return RecordingTask.RUNNING.stream().filter(id -> id.startsWith("test/" + taskType + "/"))
                .collect(Collectors.toSet());
    }

    private static void awaitInstances(String taskType, int instances, Set<String> taskIds) throws Exception {
        // Only the start of the type details JSON is checked: both counts equal the number of
        // expected ids, for example 2 domains at 3 instances give 6.
        String details = "{\"expectedNumTasks\":" + taskIds.size() + ",\"scheduledNumTasks\":" + taskIds.size();
        // All three conditions must hold in the same poll, since the change reaches the tasks over
        // time.
        await(taskIds + " running", () -> running(taskType).equals(taskIds)
                && TestNode.manager.getTaskConfig(taskType).getRunPolicy().getActiveTaskInstances() == instances
                && TestNode.monitor().getTaskTypeDetails(taskType).startsWith(details));
    }

    @Test
    public void updateActiveInstancesRunsThatManyInstancesPerDataItem() throws Exception {
        TestNode.manager.register(TestNode.config("multi", TaskScope.DOMAIN), TestNode.domains("d1", "d2"));
        awaitInstances("multi", 1, Set.of("test/multi/d1", "test/multi/d2"));

        TestNode.manager.updateActiveInstances("multi", 2);
        awaitInstances("multi", 2, Set.of("test/multi/d1/1", "test/multi/d1/2", "test/multi/d2/1", "test/multi/d2/2"));

        TestNode.manager.updateActiveInstances("multi", 3);
        awaitInstances("multi", 3, Set.of("test/multi/d1/1", "test/multi/d1/2", "test/multi/d1/3",
                "test/multi/d2/1", "test/multi/d2/2", "test/multi/d2/3"));

        // Back at one instance the ids lose their suffix, and the registered data stays the two
        // domains throughout.
        TestNode.manager.updateActiveInstances("multi", 1);
        awaitInstances("multi", 1, Set.of("test/multi/d1", "test/multi/d2"));
        assertEquals(TestNode.domains("d1", "d2"), TestNode.manager.getTaskData("multi"));
    }

    @Test
    public void unRegisterDataStopsEveryInstance() throws Exception {
        TestNode.manager.register(new TaskConfig.TaskConfigBuilder("pair", RecordingTask.class.getName(),
                new TaskRunPolicy.TaskRunPolicyBuilder(TaskScope.DOMAIN).setActiveInstances(2).build()).build(),
                TestNode.domains("d1", "d2"));
        awaitInstances("pair", 2, Set.of("test/pair/d1/1", "test/pair/d1/2", "test/pair/d2/1", "test/pair/d2/2"));

        // Unregistering one domain stops every instance of it and leaves the other domain's two
        // instances and an active count of 2.
        TestNode.manager.unRegister("pair", TestNode.domains("d1"));
        awaitInstances("pair", 2, Set.of("test/pair/d2/1", "test/pair/d2/2"));
        assertEquals(TestNode.domains("d2"), TestNode.manager.getTaskData("pair"));
    }
}
