package com.syratec.core.task.spec.client;

/**
 * Both values are plain ints. The accepted scope values are listed by TaskScope.getValidScopeList.
 */
public interface ITaskRunPolicy {
		/* Specify what scope you need to the task to run, 
		 * Available Options: see TaskScope
		 */
		public int getScope();
		
		/**
		 * Specify how many active tasks instances you want to run across cluster
		 */
		public int getActiveTaskInstances();
}
