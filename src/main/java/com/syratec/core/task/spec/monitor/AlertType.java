package com.syratec.core.task.spec.monitor;

/**
 * Holder for alert type constants only; the private constructor prevents instances.
 */
public class AlertType {
	private AlertType(){
		
	}

	/*
	 * Represents alerts related to memory.
	 */
	public static final int MEMORY = 1;
	
}
