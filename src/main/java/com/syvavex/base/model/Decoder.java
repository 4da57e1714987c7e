/*
 * Applies a reversible byte-wise XOR to US-ASCII text, using a key string set with setStringBase;
 * the same transform serves both encode and decode.
 */
package com.syvavex.base.model;

import java.io.UnsupportedEncodingException;

class Decoder {
    private byte[] base;

    /**
     * Any string of length two or less, or null, leaves no key, so encode and decode then pass
     * bytes through unchanged.
     */
    void setStringBase(String s) {
        clear();
        if (s != null && s.length() > 2) {
            try {
                base = s.getBytes("US-ASCII");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void clear() {
        base = null;
    }

    byte[] encode(String s) {
        byte[] bytes = null;
        try {
            bytes = s.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        int j;
        if (base != null) {
            j = base.length;
            // The key is read backwards and wraps: with key bytes k0,k1,k2, input bytes 0..3 are
            // XORed with k2,k1,k0,k2.
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (bytes[i] ^ base[--j]);
                if (j == 0) {
                    j = base.length;
                }
            }

        }
        return bytes;
    }

    String decode(byte[] bytes) {
        int j;
        if (base != null) {
            j = base.length;
            // This changes the caller's array in place before building the string.
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (bytes[i] ^ base[--j]);
                if (j == 0) {
                    j = base.length;
                }
            }

        }
        try {
            return new String(bytes, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
