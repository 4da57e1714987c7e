/*
 * Invite modes with their integer codes; fromVal maps a code back to its constant, or to null when
 * none matches (for example 3).
 */
package com.syvavex.base.model;

public enum InviteType {
    ALL(0),
    IND(1),
    SIMILAR(2),
    DECLINE(4),
    NONE(5);

    public final int value;

    InviteType(int value) {
        this.value = value;
    }

    public static InviteType fromVal(int val) {
        for (int i = 0; i < values().length; i++) {
            InviteType pt = values()[i];
            if (pt.value == val)
                return pt;
        }
        return null;
    }
}
