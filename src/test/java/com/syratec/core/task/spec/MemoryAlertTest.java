package com.syratec.core.task.spec;

import static com.syratec.core.task.spec.TestNode.await;
import static org.junit.Assert.assertTrue;

import com.syratec.core.task.spec.monitor.AlertInfo;
import com.syratec.core.task.spec.monitor.AlertType;
import com.syratec.core.task.spec.server.impl.BeanManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

/** The memory alert, in a JVM with a small heap (the pom's argLine) */
public class MemoryAlertTest {

    /**
     * The threshold is 50%, below the 60% the test holds.
     */
    @ClassRule
    public static final TestNode NODE = new TestNode("le.memory.threshold.percent", "50");

    @Test
    public void heapPastTheThresholdRecordsAnAlert() throws Exception {
        // Alerts are read from the private field alertsMap, keyed by AlertType.
        Field alertsField = BeanManager.getAlertsManager().getClass().getDeclaredField("alertsMap");
        alertsField.setAccessible(true);
        Map<?, ?> alerts = (Map<?, ?>) alertsField.get(BeanManager.getAlertsManager());

        // hold 60% of the heap; a full collection moves it to the pool that AlertsManager watches
        List<byte[]> held = new ArrayList<>();
        // Chunks of 1 << 16 = 65536 bytes. With a 256 MiB maximum, 60% is 161061273 bytes, about
        // 2458 chunks.
        for (long size = 0; size < Runtime.getRuntime().maxMemory() * 6 / 10; size += 1 << 16) {
            held.add(new byte[1 << 16]);
        }
        await("the alert", () -> {
            // the JVM compares the pool's usage with its threshold after a collection
            System.gc();
            return alerts.containsKey(AlertType.MEMORY);
        });
        // Frees the heap once the alert is recorded.
        held.clear();
        String detail = ((AlertInfo) alerts.get(AlertType.MEMORY)).getDetail();
        assertTrue(detail, detail.matches("Memory Threshold Reached\\. Used=\\d+, Max=\\d+"));
    }
}
