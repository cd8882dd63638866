/*
 * Callback contract through which task events are delivered, via onEvent.
 */
package com.syratec.core.task.spec.server;

public interface ITaskEventListener {

	public void onEvent(ITaskEvent taskEvent);

}
