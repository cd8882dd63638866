package com.syratec.core.task.spec.server.impl;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Task status held in an AtomicInteger, so changes are visible across threads. Setters overwrite
 * the status without checking the current state.
 */
public class TaskState 
{
	/**
	 * Indicates task is UNKNOWN
	 */
	public static final int UNKNOWN = 0;
	/**
	 * Indicates task is READY to run
	 */
	public static final int READY = 1;
	/**
	 * Indicates task is INITIALIZED
	 */
	public static final int INITIALIZED = 2;
	/**
	 * Indicates task is RUNNING
	 */
	public static final int RUNNING = 3;
	/**
	 * Indicates task is BEFORESTOP (task.stop in progress)
	 */
	public static final int BEFORESTOP = 4;
	/**
	 * Indicates task is STOPPED
	 */
	public static final int STOPPED = 5;


	public static final String LEADER_CHANGED = "LeaderChanged";

    private Optional<String> sessionId = Optional.empty();
	private AtomicInteger statusFlag = new AtomicInteger(UNKNOWN);	
	private String stopReason; 

	/**
	 * Leadership covers INITIALIZED, RUNNING and BEFORESTOP. UNKNOWN, READY and STOPPED do not
	 * count.
	 */
	public boolean isLeader()
	{
		return statusFlag.get() == INITIALIZED 
			|| statusFlag.get() == RUNNING 
			|| statusFlag.get() == BEFORESTOP;
	}
	
	public boolean isReady()
	{
		return statusFlag.get() == READY;
	}

	public boolean isInitialized()
	{
		return statusFlag.get() == INITIALIZED;
	}
	
	public void setInitialized()
	{
		statusFlag.set(INITIALIZED);
	}	

	
	public boolean isRunning()
	{
		return statusFlag.get() == RUNNING;
	}
	
	public void setRunning()
	{
		statusFlag.set(RUNNING);
	}	

	public void setReadyOnlyIfUnknown()
	{
		// Moves only UNKNOWN to READY and leaves every other state alone, unlike setReady. The
		// check and the set are separate steps.
		if (statusFlag.get() == UNKNOWN)
		{
			statusFlag.set(READY);
		}
	}

	public void setReady()
	{
		statusFlag.set(READY);
	}

	public boolean isStopped()
	{
		return statusFlag.get() == STOPPED;
	}

	public boolean isSetForStop()
	{
		return statusFlag.get() == BEFORESTOP;
	}
	
	public void setBeforeStop(String reason)
	{
		this.statusFlag.set(BEFORESTOP);
		// The reason is overwritten only by setBeforeStop and setStopped. Other setters leave the
		// last reason in place.
		this.stopReason = reason;
	}
	
	public void setStopped(String reason)
	{
		this.statusFlag.set(STOPPED);
		this.stopReason = reason;
	}

	/**
	 * @return the sessionId
	 */
	public Optional<String> getSessionId() {
		return sessionId;
	}

	/**
	 * @param sessionId the sessionId to set
	 */
	public void setSessionId(Optional<String> sessionId) {
		this.sessionId = sessionId;
	}

	

	/**
	 * @return the stopReason
	 */
	public String getStopReason() {
		return stopReason;
	}

	/**
	 * @return the statusFlag
	 */
	public AtomicInteger getStatusFlag() {
		// Returns the live counter, so setting it changes this state directly.
		return statusFlag;
	}

}
