/*
 * Holds two independent atomic integers that use the same constants: a status set directly through
 * setStatus, and a state flag moved only through the named setters. Both start at UNKNOWN, and
 * atomics let other threads read the latest values without locking.
 */
package com.syratec.core.task.spec.server.impl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple class to store les status
 * 
 *
 */

public class LeStatus {
	
	public static final int UNKNOWN = 0;
		
	public static final int READY = 1;
	
	public static final int RUNNING = 2;
	
	public static final int INITIATE_STOP = 3;
	
	public static final int STOPPED = 4;
	
	private AtomicInteger status = new AtomicInteger(UNKNOWN);
	
	private AtomicInteger  stateFlag = new AtomicInteger(UNKNOWN);
	
	public int getStatus() {
		return status.get();
	}
	
	public int getState() {
		return stateFlag.get();
	}
	
	public void setStatus(int val) {
		status.set(val);
	}
	
	public void setReady() {
		stateFlag.set(READY);
	}
	
	public void setRunning() {
		stateFlag.set(RUNNING);
	}
	
	public void setInitiateStop() {
		stateFlag.set(INITIATE_STOP);
	}
	
	public void setStopped() {
		stateFlag.set(STOPPED);
	}
	
}
