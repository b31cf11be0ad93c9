package com.lanlaza.app.common.task;

import java.util.ArrayList;
import java.util.List;

/**
 * A unit of work that finishes once, with success or failure. Listeners added after it finished
 * are called at once.
 */
public class Task {
    public enum Event {
        COMPLETE, FAIL
    }

    public interface OnTaskEventListener {
        void onTaskEvent(Task task, Event event);
    }

    public interface OnFailListener {
        void onFail(Task task, Event event, TaskError error);
    }

    public interface TaskError {
        String getMessage();
    }

    private final List<OnTaskEventListener> completeListeners = new ArrayList<>();
    private final List<OnFailListener> failListeners = new ArrayList<>();
    private Event finished;
    private TaskError error;

    public synchronized Task onComplete(OnTaskEventListener listener) {
        if (finished == Event.COMPLETE) listener.onTaskEvent(this, Event.COMPLETE);
        else if (finished == null) completeListeners.add(listener);
        return this;
    }

    public synchronized Task onFailure(OnFailListener listener) {
        if (finished == Event.FAIL) listener.onFail(this, Event.FAIL, error);
        else if (finished == null) failListeners.add(listener);
        return this;
    }

    /** Finishes the task successfully; only the first finish counts. */
    public synchronized void signalEvent(Event event) {
        if (finished != null) return;
        finished = event;
        for (OnTaskEventListener l : completeListeners) l.onTaskEvent(this, event);
        completeListeners.clear();
        failListeners.clear();
    }

    /** Finishes the task with an error; only the first finish counts. */
    public synchronized void sendFailure(TaskError taskError) {
        if (finished != null) return;
        finished = Event.FAIL;
        error = taskError;
        for (OnFailListener l : failListeners) l.onFail(this, Event.FAIL, taskError);
        completeListeners.clear();
        failListeners.clear();
    }

    /** Reports how far a running task has got; nothing in the SDK listens for progress. */
    protected void setProgress(int progress, int max) {
    }
}
