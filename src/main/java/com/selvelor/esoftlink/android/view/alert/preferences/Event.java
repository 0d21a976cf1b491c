/*
 * Wraps a value with a flag that getContentIfNotHandled sets the first time it hands the value
 * out.
 */
package com.selvelor.esoftlink.android.view.alert.preferences;

/**
 * A LiveData payload that is consumed once: getContentIfNotHandled returns the content the first
 * time and null after, so a configuration change does not replay it. peekContent always returns
 * it.
 */
public class Event<T> {

    private final T content;

    private boolean hasBeenHandled = false;

    public Event(T content) {
        this.content = content;
    }

    /**
     * Synchronized so that two racing callers cannot both receive the content.
     */
    public synchronized T getContentIfNotHandled() {
        if (hasBeenHandled) {
            return null;
        }
        hasBeenHandled = true;
        return content;
    }

    public T peekContent() {
        return content;
    }
}
