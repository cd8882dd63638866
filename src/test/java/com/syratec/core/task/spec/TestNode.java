/*
 * A class rule that starts an in-process ZooKeeper test server and one TaskRegistrationManager
 * named test against it, with intervals cut to a second or less so tests run quickly, and that
 * shuts both down after the class. The server, properties and manager are static, so test methods
 * and helpers reach them without the rule instance; because of this, only one such rule can be
 * live at a time. It also provides polling helpers, a JMX view of the node's monitor, and builders
 * for configs and domain data.
 */
package com.syratec.core.task.spec;

import static org.junit.Assert.fail;

import com.syratec.core.task.spec.monitor.ITaskMonitor;
import com.syratec.core.task.spec.server.impl.BeanManager;
import com.syratec.core.task.spec.server.impl.TaskConfig;
import com.syratec.core.task.spec.server.impl.TaskData;
import com.syratec.core.task.spec.server.impl.TaskRegistrationManager;
import com.syratec.core.task.spec.server.impl.TaskRunPolicy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.management.JMX;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.curator.test.TestingServer;
import org.junit.rules.ExternalResource;

/**
 * The node of a test class, its class rule: a ZooKeeper server in this JVM and one node on it, with short intervals.
 */
public class TestNode extends ExternalResource {

    private static TestingServer server;
    public static Properties properties;
    public static TaskRegistrationManager manager;

    /**
     * Name-value pairs, applied after the defaults so they can override them; an odd count makes
     * before() throw ArrayIndexOutOfBoundsException before the manager is built.
     */
    private final String[] extraProperties;

    /** @param extraProperties pairs of a property's name and value */
    public TestNode(String... extraProperties) {
        this.extraProperties = extraProperties;
    }

    @Override
    protected void before() throws Exception {
        server = new TestingServer();
        properties = new Properties();
        properties.setProperty("le.provider.hosts", server.getConnectString());
        properties.setProperty("le.up.instances.min", "1");
        properties.setProperty("le.registration.task.interval.ms", "1000");
        properties.setProperty("le.dataload.task.interval.ms", "1000");
        properties.setProperty("le.task.monitor.interval.ms", "200");
        properties.setProperty("le.health.task.check.interval.ms", "200");
        properties.setProperty("le.task.checkstatus.interval.ms", "200");
        properties.setProperty("le.task.timed.wait.ms", "5000");
        for (int i = 0; i < extraProperties.length; i += 2) {
            properties.setProperty(extraProperties[i], extraProperties[i + 1]);
        }
        // Tests that later change TestNode.properties change this same object passed to the
        // manager.
        manager = new TaskRegistrationManager("test", properties);
        manager.start();
    }

    @Override
    protected void after() {
        // The node shuts down while its ZooKeeper server is still up, and the server closes after
        // it.
        BeanManager.instance.shutdown();
        try {
            server.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The node's monitor MBean, as a JMX client of the platform MBean server sees it */
    public static ITaskMonitor monitor() {
        try {
            // Builds a fresh proxy on each call; every method goes through the platform MBean
            // server, just as it would for a JMX client.
            return JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                    new ObjectName("com.syratec.core.le.monitor:type=basic,name=leaderElectionMonitor"), ITaskMonitor.class);
        } catch (MalformedObjectNameException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to about 30 s; the condition is checked before the deadline, so
        // a condition that is true at the last poll still passes, and fail ends the loop by
        // throwing AssertionError.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the tasks have started and the node marks them running (it does so just after their start) */
    public static void awaitRunning(String... taskIds) throws InterruptedException {
        // On each poll this also asks the monitor for every task's detail and looks for the text
        // "taskState":3 in it.
        await(Arrays.toString(taskIds) + " running", () -> Arrays.stream(taskIds).allMatch(taskId ->
                RecordingTask.RUNNING.contains(taskId) && monitor().getTaskDetail(taskId).contains("\"taskState\":3")));
    }

    public static TaskConfig config(String taskType, int scope) {
        return new TaskConfig.TaskConfigBuilder(taskType, RecordingTask.class.getName(),
                new TaskRunPolicy.TaskRunPolicyBuilder(scope).build()).build();
    }

    /**
     * Each item carries only a domain id; with no arguments the result is an empty set.
     */
    public static Set<TaskData> domains(String... domainIds) {
        Set<TaskData> taskData = new HashSet<>();
        for (String domainId : domainIds) {
            taskData.add(new TaskData.TaskDataBuilder().setDomainId(domainId).build());
        }
        return taskData;
    }
}
