/*
 * Task event carrying a task context, a leader id and an optional reason for a leader change, plus
 * a refreshIfLeader flag. The context and reason are fixed at construction, while the leader id
 * and flag can be changed afterward.
 */
package com.syratec.core.task.spec.server.impl;

import com.syratec.core.task.spec.server.ITaskEvent;

public class LeaderEvent implements ITaskEvent{

	private TaskContext taskContext;
	
	private String leaderId;
	
	private String leaderChangeReason;
	
	/**
	 * Neither constructor sets it, so it stays false until setRefreshIfLeader is called.
	 */
	private boolean refreshIfLeader;
	
	/**
	 * Leaves leaderChangeReason null.
	 */
	public LeaderEvent(TaskContext taskContext,String leaderId) {
		this.taskContext = taskContext;
		this.leaderId = leaderId;
	}
	
	public LeaderEvent(TaskContext taskContext,String leaderId,String leaderChangeReason) {
		this.taskContext = taskContext;
		this.leaderId = leaderId;
		this.leaderChangeReason = leaderChangeReason;
	}

	/**
	 * @return the leaderId
	 */
	public String getLeaderId() {
		return leaderId;
	}

	/**
	 * @param leaderId the leaderId to set
	 */
	public void setLeaderId(String leaderId) {
		this.leaderId = leaderId;
	}

	/**
	 * @return the taskContext
	 */
	public TaskContext getTaskContext() {
		return taskContext;
	}

	/**
	 * @return the leaderChangeReason
	 */
	public String getLeaderChangeReason() {
		return leaderChangeReason;
	}

	/**
	 * @return the refreshIfLeader
	 */
	public boolean isRefreshIfLeader() {
		return refreshIfLeader;
	}

	/**
	 * @param refreshIfLeader the refreshIfLeader to set
	 */
	public void setRefreshIfLeader(boolean refreshIfLeader) {
		this.refreshIfLeader = refreshIfLeader;
	}

	
	
}
