/*
 * Integer codes naming the distribution strategies; the private constructor blocks instantiation.
 */
package com.syratec.core.task.spec.client;

public final class TaskDistributionStrategy {
	public static final int ROUND_ROBIN = 0;
	public static final int ROUND_ROBIN_STICKY = 1;
	//Private to avoid instantiation
	private TaskDistributionStrategy(){}
}
