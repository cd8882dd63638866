package com.syratec.core.task.spec.server;

import com.syratec.core.task.spec.server.impl.LeaderEvent;
import com.syratec.core.task.spec.server.impl.TaskContext;

/**
 * Define all the operations specific to curator (zk leader election)
 * 
 *
 */
public interface ILeaderElectionProvider {

	/**
	 * register task with leader election client
	 * @param taskContext
	 */
	public void register(TaskContext taskContext);

	/**
	 * Gives a count of total active workers for the task type in the cluster
	 * @param taskType
	 * @return
	 */
	public int getServiceInstances(String taskType);

	/**
	 * send a heart beat message to zk
	 * @param taskContext
	 */
	public void sendHeartBeat(TaskContext taskContext);

	/**
	 * Get the current leader 
	 * @param taskContext
	 * @return
	 */
	public LeaderEvent getLeader(TaskContext taskContext);

	/**
	 * Attempt to elect a leader for a task
	 * @param taskContext
	 * @return
	 */
	public LeaderEvent electLeader(TaskContext taskContext);

	/**
	 * Evict leader event. Note. evict will stop the task only if there is a leader for this task
	 * @param taskContext
	 */
	public void evictLeader(TaskContext taskContext);

	/**
	 * Does the task require heart beats for running LE system 
	 * @return
	 */
	public  boolean isHeartBeatMessageRequired();

	/**
	 * Attempts to start le provider client 
	 */
	public void start();

	/**
	 * Fetch connection state to le provider client
	 * @return
	 */
	public int getConnectionState();

	/**
	 * Attempts to stop client
	 */
	public void shutdown();
	

}
