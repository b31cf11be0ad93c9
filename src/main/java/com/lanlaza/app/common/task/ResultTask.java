package com.lanlaza.app.common.task;

/**
 * A task that completes with a value.
 */
public class ResultTask<T> extends Task {
}
