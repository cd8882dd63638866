package com.syratec.core.task.spec.server;

/**
 * Marker interface for task events.
 */
public interface ITaskEvent {}
