package com.syratec.core.task.spec.client;

/**
 * The int should be a TaskDistributionStrategy constant: ROUND_ROBIN is 0 and ROUND_ROBIN_STICKY
 * is 1.
 */
public interface ITaskDistributionPolicy {
	/**
	 * The distribution strategy to be returned for instance task scope. Supports
	 *  RoundRobin , RoundRobinSticky.
	 * @return the int
	 */
	  public int getDistributionStrategy();
}
