/*
 * Keeps task leadership and node liveness in ZooKeeper znodes through one Curator client that
 * start creates and shutdown closes, so start must run before any other call. electLeader tries to
 * create a task's leader znode and then reads back whoever holds it, getLeader reads that znode,
 * and evictLeader deletes it only while this instance holds it. register adds the instance's znode
 * under its task's node list, and getServiceInstances counts that list. Both kinds of znode are
 * ephemeral, so they last only as long as the session and no heartbeat is sent.
 */
package com.syratec.core.task.spec.server.impl;

import com.syratec.core.task.spec.server.ILeaderElectionProvider;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * Leader election and live node count in ZooKeeper, through a Curator client.
 * The leader of a task holds the ephemeral znode /le/leaders/{taskId}, with its task instance id as data;
 * a live node holds the ephemeral znode /le/nodes/{nodeHealthTaskId}/{taskInstanceId}.
 * Ids contain '/', so each is URL encoded into one znode name.
 */
public class ZkCuratorLEProvider implements ILeaderElectionProvider {

    private static final Logger LOG = LogManager.getLogger(ZkCuratorLEProvider.class);

    private static final String LEADERS_PATH = "/le/leaders/";
    private static final String NODES_PATH = "/le/nodes/";

    private CuratorFramework client;

    @Override
    public void start() {
        LOG.info("{} Starting zookeeper client, hosts {}", BeanManager.LOG_PREFIX, BeanManager.getLEConnectionString());
        // The session timeout is the connection-lost wait: once a session expires after that long,
        // ZooKeeper drops every ephemeral znode this node created, so its leaderships and its node
        // entry go with it.
        client = CuratorFrameworkFactory.builder()
                .connectString(BeanManager.getLEConnectionString())
                .sessionTimeoutMs(BeanManager.getIntProperty(BeanManager.LE_PROVIDER_CONNECTION_LOST_WAIT_TIME_MS))
                .retryPolicy(new ExponentialBackoffRetry(
                        BeanManager.getIntProperty(BeanManager.LE_PROVIDER_RECONNECT_BACKOFF_TIME_MS),
                        BeanManager.getIntProperty(BeanManager.LE_PROVIDER_RECONNECT_RETRIES)))
                .build();
        client.start();
    }

    @Override
    public void register(TaskContext taskContext) {
        // Example: task id test/hello/d1 becomes the single level test%2Fhello%2Fd1 under
        // /le/nodes/.
        String path = NODES_PATH + encode(taskContext.getTaskId()) + "/" + encode(taskContext.getTaskInstanceId());
        try {
            // creatingParentsIfNeeded makes /le/nodes/{taskId} as a persistent parent on the first
            // registration; only the last level is ephemeral.
            client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path);
        } catch (KeeperException.NodeExistsException e) {
            // A second registration of the same instance in the same session finds its znode and
            // is not an error.
            LOG.debug("{} taskInstanceId {} is registered already", BeanManager.LOG_PREFIX, taskContext.getTaskInstanceId());
        } catch (Exception e) {
            throw new TaskRuntimeException("Error while registering " + taskContext.getTaskInstanceId(), e);
        }
    }

    @Override
    public int getServiceInstances(String taskId) {
        try {
            return client.getChildren().forPath(NODES_PATH + encode(taskId)).size();
        } catch (KeeperException.NoNodeException e) {
            // No instance has registered for this id yet, so the list node itself does not exist.
            return 0;
        } catch (Exception e) {
            throw new TaskRuntimeException("Error while counting the instances of " + taskId, e);
        }
    }

    @Override
    public void sendHeartBeat(TaskContext taskContext) {
        // the zookeeper session keeps the ephemeral znodes alive
    }

    @Override
    public LeaderEvent getLeader(TaskContext taskContext) {
        try {
            byte[] leaderId = client.getData().forPath(leaderPath(taskContext));
            return new LeaderEvent(taskContext, new String(leaderId, StandardCharsets.UTF_8));
        } catch (KeeperException.NoNodeException e) {
            // A missing znode means no leader; the event carries a null leader id.
            return new LeaderEvent(taskContext, null);
        } catch (Exception e) {
            throw new TaskRuntimeException("Error while getting the leader of " + taskContext.getTaskId(), e);
        }
    }

    @Override
    public LeaderEvent electLeader(TaskContext taskContext) {
        try {
            // Creating the ephemeral znode is the election: ZooKeeper lets only one create of a
            // path succeed, and the winner's instance id is stored as data.
            client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(leaderPath(taskContext),
                    taskContext.getTaskInstanceId().getBytes(StandardCharsets.UTF_8));
        } catch (KeeperException.NodeExistsException e) {
            LOG.debug("{} taskId {} has a leader already", BeanManager.LOG_PREFIX, taskContext.getTaskId());
        } catch (Exception e) {
            throw new TaskRuntimeException("Error while electing the leader of " + taskContext.getTaskId(), e);
        }
        // Reads back in both cases, so the returned event names the current holder, whether this
        // instance or another.
        return getLeader(taskContext);
    }

    @Override
    public void evictLeader(TaskContext taskContext) {
        Stat stat = new Stat();
        try {
            byte[] leaderId = client.getData().storingStatIn(stat).forPath(leaderPath(taskContext));
            if (taskContext.getTaskInstanceId().equals(new String(leaderId, StandardCharsets.UTF_8))) {
                // The delete carries the version read with the data, so it fails if the znode was
                // replaced after the read and never removes a leader elected in between.
                client.delete().withVersion(stat.getVersion()).forPath(leaderPath(taskContext));
            }
        } catch (KeeperException.NoNodeException | KeeperException.BadVersionException e) {
            // Either there is no leader, or the znode changed between read and delete; both leave
            // nothing for this instance to evict.
            LOG.debug("{} taskId {} has no leader to evict", BeanManager.LOG_PREFIX, taskContext.getTaskId());
        } catch (Exception e) {
            throw new TaskRuntimeException("Error while evicting the leader of " + taskContext.getTaskId(), e);
        }
    }

    @Override
    public boolean isHeartBeatMessageRequired() {
        return false;
    }

    @Override
    public int getConnectionState() {
        // 1 while the client is connected; 0 before start or while disconnected.
        return client != null && client.getZookeeperClient().isConnected() ? 1 : 0;
    }

    @Override
    public void shutdown() {
        LOG.info("{} Closing zookeeper client", BeanManager.LOG_PREFIX);
        if (client != null) {
            // Closing ends the session, so ZooKeeper removes this node's ephemeral leader and node
            // znodes.
            client.close();
        }
    }

    private static String leaderPath(TaskContext taskContext) {
        return LEADERS_PATH + encode(taskContext.getTaskId());
    }

    private static String encode(String id) {
        // URL encoding turns each '/' into %2F and also escapes spaces and other reserved
        // characters, so an id stays one znode name.
        return URLEncoder.encode(id, StandardCharsets.UTF_8);
    }
}
