/*
 * Registers two data items that differ in farm and domain but share data center c1, and checks
 * each monitor count and details query against that split: one task per domain or farm filter, two
 * for the data center. Details come back as JSON and are read with Jackson into TaskDetails to
 * compare task ids.
 */
package com.syratec.core.task.spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syratec.core.task.spec.client.TaskScope;
import com.syratec.core.task.spec.monitor.ITaskMonitor;
import com.syratec.core.task.spec.monitor.TaskDetail;
import com.syratec.core.task.spec.monitor.TaskDetails;
import com.syratec.core.task.spec.server.impl.TaskData;

import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.ClassRule;
import org.junit.Test;

/** The monitor's queries over JMX */
public class MonitorQueryTest {

    @ClassRule
    public static final TestNode NODE = new TestNode();

    /**
     * Returns the set of task ids in a TaskDetails JSON string, so checks ignore order.
     */
    private static Set<String> taskIds(String taskDetailsJson) throws Exception {
        return new ObjectMapper().readValue(taskDetailsJson, TaskDetails.class).getTaskDetails().stream()
                .map(TaskDetail::getTaskId).collect(Collectors.toSet());
    }

    @Test
    public void monitorCountsAndDescribesTheActiveTasks() throws Exception {
        TestNode.manager.register(TestNode.config("watched", TaskScope.DOMAIN), Set.of(
                new TaskData.TaskDataBuilder().setFarmId("f1").setDomainId("d1").setDataCenterId("c1").build(),
                new TaskData.TaskDataBuilder().setFarmId("f2").setDomainId("d2").setDataCenterId("c1").build()));
        ITaskMonitor monitor = TestNode.monitor();
        // The counts below cover running tasks, so both must run first.
        TestNode.awaitRunning("test/watched/d1", "test/watched/d2");

        assertEquals("test", monitor.getAppName());
        assertTrue(monitor.getTaskTypes().contains("watched"));
        assertEquals(TaskScope.DOMAIN, monitor.getTaskScope("watched"));
        assertEquals(2, monitor.getActiveTaskCount("watched"));
        // The count over all types is also 2, since only this type is registered on this class's
        // node.
        assertEquals(2, monitor.getActiveTaskCount());
        assertEquals(Set.of("test/watched/d1", "test/watched/d2"), taskIds(monitor.getActiveTaskDetails("watched")));

        assertEquals(1, monitor.getActiveTaskCountByDomainId("d2"));
        assertEquals(Set.of("test/watched/d2"), taskIds(monitor.getActiveTaskDetailsByDomainId("d2")));
        assertEquals(Set.of("test/watched/d2"), taskIds(monitor.getActiveTaskDetailsByTypeAndDomainId("watched", "d2")));
        assertEquals(1, monitor.getActiveTaskCountByFarmId("f1"));
        assertEquals(Set.of("test/watched/d1"), taskIds(monitor.getActiveTaskDetailsByFarmId("f1")));
        assertEquals(Set.of("test/watched/d1"), taskIds(monitor.getActiveTaskDetailsByTypeAndFarmId("watched", "f1")));
        assertEquals(2, monitor.getActiveTaskCountByDataCeneterId("c1"));
        assertEquals(2, taskIds(monitor.getActiveTaskDetailsByDataCeneterId("c1")).size());
        assertEquals(2, taskIds(monitor.getActiveTaskDetailsByTypeAndDataCeneterId("watched", "c1")).size());
        // A domain with no tasks gives 0, not an error.
        assertEquals(0, monitor.getActiveTaskCountByDomainId("d3"));

        // The regex fixes the field order up to taskInfos and needs two entries with a domainId,
        // one per data item.
        assertTrue(monitor.getTaskTypeDetails("watched", true).matches(
                "\\{\"expectedNumTasks\":2,\"scheduledNumTasks\":2,\"taskScope\":2,\"taskType\":\"watched\",\"taskInfos\":\\[.*\"domainId\":\"d.*\"domainId\":\"d.*\\]}"));
        assertTrue(monitor.getTaskDetail("test/watched/d1").contains("\"taskState\":3"));
        // An unknown task id gives an empty JSON object.
        assertEquals("{}", monitor.getTaskDetail("test/watched/d9"));
    }
}
