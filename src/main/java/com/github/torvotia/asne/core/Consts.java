/*
 * Holds one shared string constant, TAG, that other classes can reference.
 */
package com.github.torvotia.asne.core;

public class Consts {

    public final static String TAG = "AndroidSocialNetworks";
}
