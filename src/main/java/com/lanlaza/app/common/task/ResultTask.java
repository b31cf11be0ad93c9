package com.lanlaza.app.common.task;

/**
 * A task that completes with a value.
 */
public class ResultTask<T> extends Task {
    private T result;

    public void sendResult(T result) {
        this.result = result;
        signalEvent(Event.COMPLETE);
    }

    public T getResult() {
        return result;
    }
}
