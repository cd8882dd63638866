/*
 * Lifecycle task whose init, start and stop calls only write debug log lines tagged with the
 * shared log prefix; it does no health checking of its own.
 */
package com.syratec.core.task.spec.server.impl;

import com.syratec.core.task.spec.client.ITask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeHealthTask implements ITask {

    private Logger logger = LogManager.getLogger(NodeHealthTask.class);

    @Override
    public void init(TaskContext context) {
        logger.debug(String.format("[%s] Init called", BeanManager.LOG_PREFIX));
    }

    @Override
    public void start(TaskContext context) {
        logger.debug(String.format("[%s] Start called", BeanManager.LOG_PREFIX));
    }

    @Override
    public void onError(TaskContext context, Throwable t) {
        // Errors reported for this task are logged at error level with the throwable attached, and
        // nothing is rethrown.
        logger.error(String.format("[%s] Error in NodeHealthTask", BeanManager.LOG_PREFIX), t);
    }

    @Override
    public void stop(TaskContext context) {
        logger.debug(String.format("[%s] Stop called", BeanManager.LOG_PREFIX));
    }
}
