package com.syratec.core.task.spec.server.monitor.jmx;

import com.syratec.core.task.spec.monitor.ITaskMonitor;

/**
 * Need to modify {@link TaskMonitorDelegate} when JMX methods are added
 *
 */
public interface TaskMonitorMBean extends ITaskMonitor {
}
