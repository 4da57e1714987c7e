/*
 * Declares one callback with no arguments, so implementors receive no details of the change.
 */
package com.syvavex.base.utils;

public interface OnComparatorChangedListener {

    void onComparatorChanged();
}
