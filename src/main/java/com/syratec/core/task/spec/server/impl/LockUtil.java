/*
 * Static helpers that lock and unlock the two locks a TaskConfig holds for its task type, the type
 * lock and the execution lock, logging each action with the caller's message. Each acquire blocks
 * until the lock is obtained and must be paired with the matching release.
 */
package com.syratec.core.task.spec.server.impl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LockUtil {

	private static Logger logger = LogManager.getLogger(LockUtil.class);

	/**
	 * Private constructor; the class is used only through its static methods.
	 */
	private LockUtil() {

	}

	public static void acquireTaskConfigLock(TaskConfig taskConfig,String message) {
		logger.debug(String.format("[%s] Obtaining taskConfig lock for taskType [%s]. Action=%s",
				BeanManager.LOG_PREFIX,taskConfig.getTaskType(),message));
		taskConfig.getTaskTypeLock().lock();
	}

	public static void releaseTaskConfigLock(TaskConfig taskConfig,String message) {
		logger.debug(String.format("[%s] Relesing taskConfig lock for taskType [%s]. Action=%s",
				BeanManager.LOG_PREFIX,taskConfig.getTaskType(),message));
		// Releasing a lock that was not acquired is passed straight to the lock's unlock without
		// any check here.
		taskConfig.getTaskTypeLock().unlock();
	}

	public static void acquireTaskExecutionLock(TaskConfig taskConfig,String message) {
		logger.debug(String.format("[%s] Obtaining taskContext lock for taskType [%s]. Action=%s",
				BeanManager.LOG_PREFIX,taskConfig.getTaskType(),message));
		taskConfig.getTaskExecutionLock().lock();

	}

	public static void releaseTaskExecutionLock(TaskConfig taskConfig,String message) {
		logger.debug(String.format("[%s] Releasing taskContext lock for taskType [%s]. Action=%s",
				BeanManager.LOG_PREFIX,taskConfig.getTaskType(),message));
		taskConfig.getTaskExecutionLock().unlock();

	}
}
