/*
 * Runs two instances of the cluster example, each in its own JVM against one in-process ZooKeeper
 * server, and follows which example tasks each instance reports in its output. The test expects
 * the first node to take all four tasks, the two nodes to split them two and two without overlap
 * once the second joins, and the first node to take them all back after the second is stopped.
 */
package com.syratec.core.task.spec;

import static com.syratec.core.task.spec.TestNode.await;
import static org.junit.Assert.assertTrue;

import com.syratec.core.task.spec.example.ClusterExample;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

/** Two nodes of the example, each a JVM of its own, share the tasks of its round robin type */
public class TwoNodesTest {

    /**
     * The four tasks the test expects the example to run.
     */
    private static final Set<String> ALL = Set.of("example/hello/d1", "example/hello/d2", "example/hello/d3",
            "example/hello/d4");

    /** A node of the example in a JVM of its own, and the tasks it says it runs */
    private static class Node {

        private final Process process;
        private final Set<String> running = ConcurrentHashMap.newKeySet();

        Node(String connectString) throws IOException {
            // Uses the same java binary and class path as this JVM; stderr is merged into stdout
            // so that one reader drains all the output and the child cannot block on a full pipe.
            process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), ClusterExample.class.getName(), connectString)
                    .redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line = output.readLine(); line != null; line = output.readLine()) {
                        // Lines of the form "started <id>" or "stopped <id>" keep the running set
                        // current; all other lines are ignored.
                        if (line.startsWith("started ")) {
                            running.add(line.substring("started ".length()));
                        } else if (line.startsWith("stopped ")) {
                            running.remove(line.substring("stopped ".length()));
                        }
                    }
                } catch (IOException e) {
                    // the node has gone
                }
            });
            // A daemon thread, so a reader still waiting on output cannot keep the test JVM alive.
            reader.setDaemon(true);
            reader.start();
        }
    }

    @Test
    public void nodesSplitTheTasksAndTheFirstTakesThemBackWhenTheSecondStops() throws Exception {
        try (TestingServer server = new TestingServer()) {
            Node first = new Node(server.getConnectString());
            Node second = null;
            try {
                await("the first node running all tasks", () -> first.running.equals(ALL));

                second = new Node(server.getConnectString());
                // An effectively final copy of second, for use in the lambdas below.
                Node secondNode = second;
                await("two tasks on each node", () -> first.running.size() == 2 && secondNode.running.size() == 2);
                assertTrue(Collections.disjoint(first.running, second.running));

                // a plain stop (SIGTERM, keeping its output readable): the node's shutdown hook stops its tasks
                second.process.toHandle().destroy();
                await("the second node's tasks stopped", () -> secondNode.running.isEmpty());
                await("the first node running all tasks again", () -> first.running.equals(ALL));
            } finally {
                // Both processes are killed forcibly in any case; second is null if the test
                // failed before starting it, and the server closes after both.
                first.process.destroyForcibly();
                if (second != null) {
                    second.process.destroyForcibly();
                }
            }
        }
    }
}
