package com.lanlaza.app.common.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Useful for keeping track of event listeners for an object that wishes to provide notifications.
 */
public class ListenerRegistry<LISTENER> {
    /**
     * Weak references, so registering does not keep a listener alive. The caller must hold it
     * elsewhere or it silently drops out.
     */
    private List<WeakReference<LISTENER>> m_listeners = new ArrayList<WeakReference<LISTENER>>();

    /**
     * Registers a listener.  This will be added as a weak reference.
     */
    public void register(LISTENER listener) {
        // Passing null removes only the references that have been cleared.
        unregister(null);
        // There is no duplicate check, so a listener registered twice is notified twice.
        m_listeners.add(new WeakReference<LISTENER>(listener));
    }

    /**
     * Unregisters a listener.  This will remove the listener from the list, +and+ anything that has
     * been garbage collected.
     */
    public void unregister(LISTENER listener) {
        // Removals are collected first, because removing while iterating would throw
        // ConcurrentModificationException.
        List<WeakReference<LISTENER>> toRemove = new ArrayList<WeakReference<LISTENER>>();
        for (WeakReference<LISTENER> l : m_listeners) {
            LISTENER lis = l.get();
            if (lis==null || lis==listener)
                toRemove.add(l);
        }
        m_listeners.removeAll(toRemove);
    }

    /**
     * Notifies all listeners by calling the notify method provided by the callback.
     */
    public void notifyListeners(NotifyCB<LISTENER> cb) {
        // The callback must not register or unregister, since that changes the list while it is
        // being iterated.
        for (WeakReference<LISTENER> l : m_listeners) {
            LISTENER lis = l.get();
            if (lis != null) {
                cb.notify(lis);
            }
        }
    }

    /**
     * Callback interface for notifying listeners.
     */
    public interface NotifyCB<LISTENER> {
        public void notify(LISTENER listener);
    }
}
