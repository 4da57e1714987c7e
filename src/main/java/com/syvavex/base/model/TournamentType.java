package com.syvavex.base.model;

/** Which cribbage tournament list to show: regular or ACC; its ordinal is passed to the list screen. */
public enum TournamentType {
    /**
     * Order matters: the ordinal travels as an intent extra, so inserting a value changes what
     * callers mean.
     */
    CRIBBAGE_REGULAR,
    CRIBBAGE_ACC
}
