/*
 * Watches heap memory through the JVM's management beans and records the latest alert per alert
 * type. When the alerts property is on, construction picks a heap pool that supports usage
 * thresholds, registers a LowMemoryListener on the memory bean, then sets the pool's threshold to
 * a configured percentage of its maximum. The listener calls setAlert on a crossing, resetAlert
 * clears an entry, and both act on one shared concurrent map.
 */
package com.syratec.core.task.spec.server.monitor.jmx;

import com.syratec.core.task.spec.monitor.AlertInfo;
import com.syratec.core.task.spec.monitor.AlertType;
import com.syratec.core.task.spec.server.impl.BeanManager;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.NotificationEmitter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertsManager {
	
	private static final Logger LOG = LogManager.getLogger(AlertsManager.class);
	
	/**
	 * One AlertInfo per alert type: a later setAlert for a type replaces the earlier one, and
	 * ConcurrentHashMap rejects null values.
	 */
	private ConcurrentHashMap<Integer, AlertInfo> alertsMap = new ConcurrentHashMap<>();
	
	public AlertsManager() {
		if (BeanManager.getBooleanProperty(BeanManager.ALERTS_ENABLED_KEY)) {
			LOG.info("{} Alerts are enabled {}", BeanManager.LOG_PREFIX);
			// Errors are logged, not thrown, so construction still succeeds without memory alerts.
			try {
				initMemoryAlerts();
			} catch (Exception e) {
				LOG.error("{} Error while init memory alerts {}", BeanManager.LOG_PREFIX, e);
			}
		}
	}

	public void setAlert(int alertType, AlertInfo alertInfo) {
		
		LOG.info("{} Received alert of type {}", BeanManager.LOG_PREFIX, alertType);
		
		if (alertType == AlertType.MEMORY) {
			LOG.warn("{} Memory usage threshold reached. Detail={}", BeanManager.LOG_PREFIX, alertInfo.getDetail());
		}
		
		alertsMap.put(alertType, alertInfo);		
	}
	
	public void resetAlert(int alertType) {
		
		LOG.info("{} Received reset alert of type {}", BeanManager.LOG_PREFIX, alertType);
		
		alertsMap.remove(alertType);
	}
	
	private void initMemoryAlerts() {
        MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
        MemoryPoolMXBean tenuredPool = getTenuredPool();
        if (tenuredPool != null) {
            NotificationEmitter emitter = (NotificationEmitter) mbean;
            LowMemoryListener listener = new LowMemoryListener(this, tenuredPool);
            // Added before the threshold is set so an early crossing is not missed; a null filter
            // passes every memory notification, so the listener checks the type itself.
            emitter.addNotificationListener(listener, null, null);
            long thresholdMemory = getMaxThresholdInBytes(tenuredPool);
            LOG.info("{} Setting threshold on the pool {}", BeanManager.LOG_PREFIX, thresholdMemory);
            tenuredPool.setUsageThreshold(thresholdMemory);
        }
    }
	
	private MemoryPoolMXBean getTenuredPool() {
	    try {
	        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
	            // First heap pool, in the JVM's listed order, that supports a usage threshold;
	            // null leaves memory alerts off.
	            if (pool.isUsageThresholdSupported() && pool.getType() == MemoryType.HEAP) {
	                return pool;
	            }
	        }
	        return null;
	    } catch (Exception e) {
	        LOG.error("{} Error getting tenured pool {}", BeanManager.LOG_PREFIX, e);
	        return null;
	    }
	}
	
	private long getMaxThresholdInBytes(MemoryPoolMXBean tenuredPool) {
	    long thresholdMemory = 0;
	    int percent = BeanManager.getIntProperty(BeanManager.MEMORY_THRESHOLD_PERCENTAGE_KEY);
	    try {
	        long maxMemory = tenuredPool.getUsage().getMax();
	        // Example: a max of 1,000,000,000 bytes at 80 percent gives 800,000,000; an undefined
	        // max of -1 gives 0, and a threshold of 0 set on a pool turns its checking off.
	        thresholdMemory = (maxMemory * percent) / 100;
	        LOG.info("{} percent={}, maxMemory={}, thresholdMemory={}", BeanManager.LOG_PREFIX, percent,
	        		maxMemory, thresholdMemory);
	    } catch (Exception e) {
	        LOG.error("{} Error calculating memory threshold {}", BeanManager.LOG_PREFIX, e);
	        thresholdMemory = 0;
	    }
	    return thresholdMemory;
	}

}
