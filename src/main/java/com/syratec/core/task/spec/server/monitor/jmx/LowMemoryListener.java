/*
 * Turns a JMX memory notification into a memory AlertInfo and hands it to the AlertsManager that
 * created this listener.
 */
package com.syratec.core.task.spec.server.monitor.jmx;

import com.syratec.core.task.spec.monitor.AlertInfo;
import com.syratec.core.task.spec.monitor.AlertType;
import com.syratec.core.task.spec.server.impl.BeanManager;

import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LowMemoryListener implements NotificationListener {

	private static final Logger LOG = LogManager.getLogger(LowMemoryListener.class);
	
	private AlertsManager alertsManager = null;
	private MemoryPoolMXBean tenuredPool = null;
	
	public LowMemoryListener(AlertsManager alertsManager, MemoryPoolMXBean tenuredPool) {
		this.alertsManager = alertsManager;
		this.tenuredPool = tenuredPool;
	}
	
	@Override
	public void handleNotification(Notification notification, Object handback) {
		
		String notifType = notification.getType();
		
		// Only threshold-exceeded notifications produce an alert; other memory notifications, such
		// as collection-threshold ones, are ignored.
		if (notifType.equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
		
			LOG.debug("{} LowMemoryListener.handleNotification", BeanManager.LOG_PREFIX);
			AlertInfo alertInfo = new AlertInfo();
			alertInfo.setType(AlertType.MEMORY);
			// Used and Max are read from the pool when the notification is handled, in two
			// separate getUsage calls, e.g. "Memory Threshold Reached. Used=850000000,
			// Max=1000000000".
			alertInfo.setDetail("Memory Threshold Reached." + " Used=" + tenuredPool.getUsage().getUsed() + 
					", Max=" + tenuredPool.getUsage().getMax());
			alertInfo.setTimestamp(System.currentTimeMillis());
			
			// Stored under AlertType.MEMORY, replacing any earlier memory alert.
			alertsManager.setAlert(AlertType.MEMORY, alertInfo);
			
		}
	}

}
