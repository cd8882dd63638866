package com.syratec.core.task.spec.example;

import com.syratec.core.task.spec.client.ITask;
import com.syratec.core.task.spec.client.TaskDistributionStrategy;
import com.syratec.core.task.spec.client.TaskScope;
import com.syratec.core.task.spec.server.impl.TaskConfig;
import com.syratec.core.task.spec.server.impl.TaskContext;
import com.syratec.core.task.spec.server.impl.TaskData;
import com.syratec.core.task.spec.server.impl.TaskDistributionPolicy;
import com.syratec.core.task.spec.server.impl.TaskRegistrationManager;
import com.syratec.core.task.spec.server.impl.TaskRunPolicy;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Starts one node against the ZooKeeper named by the first argument (default localhost:2181) and registers the task
 * type "hello" for four domains. Run it twice against one ZooKeeper: the two nodes share the tasks, and stopping one
 * hands its tasks to the other.
 */
public class ClusterExample {

    public static void main(String[] args) throws InterruptedException {
        Properties properties = new Properties();
        properties.setProperty("le.provider.hosts", args.length > 0 ? args[0] : "localhost:2181");
        // count every live node at once, and look at the tasks and nodes every second
        properties.setProperty("le.up.instances.min", "1");
        properties.setProperty("le.registration.task.interval.ms", "1000");
        properties.setProperty("le.task.monitor.interval.ms", "1000");
        properties.setProperty("le.health.task.check.interval.ms", "1000");

        TaskRegistrationManager taskRegistrationManager = new TaskRegistrationManager("example", properties);
        taskRegistrationManager.start();

        TaskConfig taskConfig = new TaskConfig.TaskConfigBuilder("hello", HelloTask.class.getName(),
                new TaskRunPolicy.TaskRunPolicyBuilder(TaskScope.DOMAIN).build())
                .setDistributionStrategy(new TaskDistributionPolicy.TaskDistributionPolicyBuilder()
                        .setDistributionStrategy(TaskDistributionStrategy.ROUND_ROBIN).build())
                .build();
        Set<TaskData> domains = new HashSet<>();
        for (String domainId : new String[] {"d1", "d2", "d3", "d4"}) {
            domains.add(new TaskData.TaskDataBuilder().setDomainId(domainId).build());
        }
        taskRegistrationManager.register(taskConfig, domains);

        // the node runs until the JVM is stopped; its shutdown hook hands the tasks over
        Thread.currentThread().join();
    }

    public static class HelloTask implements ITask {

        @Override
        public void init(TaskContext context) {
        }

        @Override
        public void start(TaskContext context) {
            System.out.println("started " + context.getTaskId());
        }

        @Override
        public void onError(TaskContext context, Throwable e) {
            System.out.println("error " + context.getTaskId() + ": " + e);
        }

        @Override
        public void stop(TaskContext context) {
            System.out.println("stopped " + context.getTaskId());
        }
    }
}
