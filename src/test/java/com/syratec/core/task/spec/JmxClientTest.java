/*
 * Starts a password-checked JMX RMI connector on a loopback port before the test node exists, and
 * counts, through a forwarding proxy, each read of the attribute State that comes through it. Two
 * clients use it: a JMXMonitorClient with the right and then wrong credentials, and the node's
 * periodic JMX status check. The com.sun.management.jmxremote properties tell that check which
 * port to call and which access and password files to read.
 */
package com.syratec.core.task.spec;

import static com.syratec.core.task.spec.TestNode.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.syratec.core.task.spec.client.TaskScope;
import com.syratec.core.task.spec.client.impl.JMXMonitorClient;
import com.syratec.core.task.spec.monitor.TaskDetail;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.management.MBeanServer;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.MBeanServerForwarder;
import javax.security.auth.Subject;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * A JMX RMI connector of the test's own, on a loopback port, with authentication, serves the
 * node's monitor to a JMXMonitorClient and to the node's own JMX check.
 */
public class JmxClientTest {

    private static final String[] CREDENTIALS = {"monitor", "secret"};
    private static final AtomicInteger STATE_READS = new AtomicInteger();
    /**
     * Static fields initialize in textual order, so the connector and system properties exist
     * before NODE below is built.
     */
    private static final int PORT = startConnector();

    @ClassRule
    public static final TestNode NODE = new TestNode("le.jmx.checkstatus.enabled", "true",
            "le.jmx.checkstatus.interval.ms", "200");

    /** The connector on a free port, with the JMX agent's properties and files naming it, before the node starts */
    private static int startConnector() {
        try {
            int port;
            // Port 0 lets the system pick a free port; the socket is closed at once so the
            // registry can bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            File access = File.createTempFile("jmxremote", ".access");
            File password = File.createTempFile("jmxremote", ".password");
            // with a comment, as in the JDK's templates, and another user whose name holds the one chosen
            Files.writeString(access.toPath(), "# monitorRole readonly\nadmin readwrite\nmonitor readonly\n");
            Files.writeString(password.toPath(), "admin other\nsysmonitor other\nmonitor  secret\n");
            // RMI stubs carry this host name, so clients call back over loopback.
            System.setProperty("java.rmi.server.hostname", "127.0.0.1");
            System.setProperty("com.sun.management.jmxremote.port", String.valueOf(port));
            System.setProperty("com.sun.management.jmxremote.authenticate", "true");
            System.setProperty("com.sun.management.jmxremote.access.file", access.getPath());
            System.setProperty("com.sun.management.jmxremote.password.file", password.getPath());

            // The registry on the chosen port holds the connector under jmxrmi, the name in the
            // service URL below.
            LocateRegistry.createRegistry(port);
            JMXAuthenticator authenticator = credentials -> {
                // Accepts only a String[] equal element by element to CREDENTIALS; any other pair
                // throws SecurityException, which the client test expects from start.
                if (!Arrays.equals((String[]) credentials, CREDENTIALS)) {
                    throw new SecurityException("wrong credentials");
                }
                // An empty Subject carries no principals; the authenticator alone decides entry.
                return new Subject();
            };
            JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(
                    new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"),
                    Map.of(JMXConnectorServer.AUTHENTICATOR, authenticator), ManagementFactory.getPlatformMBeanServer());
            // Set before start so every request through the connector passes the counter.
            connector.setMBeanServerForwarder(stateReadCounter(ManagementFactory.getPlatformMBeanServer()));
            connector.start();
            return port;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Counts the reads of the attribute State that come through the connector */
    private static MBeanServerForwarder stateReadCounter(MBeanServer mbeanServer) {
        return (MBeanServerForwarder) Proxy.newProxyInstance(MBeanServerForwarder.class.getClassLoader(),
                new Class<?>[] {MBeanServerForwarder.class}, (proxy, method, args) -> {
                    // The proxy always forwards to the server it was built with, so the server the
                    // connector hands it is ignored.
                    if (method.getName().equals("setMBeanServer")) {
                        return null;
                    }
                    // In getAttribute(ObjectName, String) the attribute name is the second
                    // argument; State reads on any MBean are counted.
                    if (method.getName().equals("getAttribute") && "State".equals(args[1])) {
                        STATE_READS.incrementAndGet();
                    }
                    try {
                        return method.invoke(mbeanServer, args);
                    } catch (InvocationTargetException e) {
                        // Rethrowing the cause gives JMX callers the MBean server's own exception
                        // instead of a reflection wrapper.
                        throw e.getCause();
                    }
                });
    }

    @Test
    public void clientCallsTheMonitorOverJmxRmi() throws Exception {
        TestNode.manager.register(TestNode.config("remote", TaskScope.DOMAIN), TestNode.domains("d1", "d2"));
        JMXMonitorClient client = new JMXMonitorClient();
        client.start("localhost", PORT, CREDENTIALS);
        try {
            assertEquals("test", client.getAppName());
            // The counts below would race the task starts without this wait.
            TestNode.awaitRunning("test/remote/d1", "test/remote/d2");
            assertEquals(2, client.getActiveTaskCount("remote"));
            assertEquals(Set.of("test/remote/d1", "test/remote/d2"), client.getActiveTaskDetailsObj("remote")
                    .getTaskDetails().stream().map(TaskDetail::getTaskId).collect(Collectors.toSet()));
        } finally {
            client.close();
        }
        // A wrong password already fails in start.
        assertThrows(SecurityException.class,
                () -> new JMXMonitorClient().start("localhost", PORT, new String[] {"monitor", "wrong"}));
    }

    /**
     * With checks every 200 ms, two reads of State through the connector show the node's check
     * logged in with the files' pair and repeats.
     */
    @Test
    public void nodeChecksItsStateThroughItsOwnJmxPort() throws Exception {
        // with the user and password of the files: the connector refuses any other
        await("the node's checks", () -> STATE_READS.get() >= 2);
    }
}
