package com.zenberel.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a list of weakly referenced listeners. A user can add and modify
 * listeners in an array. Programmers should use getListeners() to extract all
 * the listeners and then notify them appropriately.
 *
 * @param <I> The listener type that should be used in a data type
 */
public class WeakObserver<I> {

    /**
     * Weak references let listeners be collected without explicit removal. Dead entries are pruned
     * lazily in removeListener and getListeners.
     */
    private ArrayList<WeakReference<I>> listeners = new ArrayList<WeakReference<I>>();

    /**
     * Adds a listener to the listeners array
     *
     * @param listener 
     */
    public void addListener(I listener) {
        // No duplicate check, so adding the same listener twice makes it receive every
        // notification twice.
        listeners.add(new WeakReference<I>(listener));
    }

    /**
     * Removes listener from the listeners array (or rather all empty weak
     * references)
     *
     * @param listener
     */
    public void removeListener(I listener) {
        // Removes every entry for this listener, plus collected ones. The index steps back after
        // each removal so the next element is not skipped.
        for (int i = 0; i < listeners.size(); ++i) {
            WeakReference<I> ref = listeners.get(i);
            if (ref.get() == null || ref.get() == listener) {
                listeners.remove(i);
                --i;
            }
        }
    }

    /**
     * Extracts a linear array of available listeners from listeners array
     *
     * @return A linear array of listeners
     */
    public List<I> getListeners() {
        // Returns a strong-reference copy, so callers can iterate while listeners add or remove
        // themselves.
        ArrayList<I> list = new ArrayList<I>();
        I listener;

        for (int i = 0; i < listeners.size(); ++i) {
            listener = listeners.get(i).get();
            if (listener == null) {
                listeners.remove(i);
                --i;
            } else {
                list.add(listener);
            }
        }

        return list;
    }
}
