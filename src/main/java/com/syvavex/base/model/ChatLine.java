/*
 * Immutable chat message holding the sender and receiver pids, the sender's name and the colors.
 * The constructor keeps the raw text and also builds a display text in which each Smiley's text
 * combination is replaced by its UTF-8 symbol. getText returns the replaced version.
 */
package com.syvavex.base.model;

import android.graphics.Color;

import com.syvavex.base.chat.Smiley;

public class ChatLine {
    public static final int COLOR_FREE = Color.BLACK;
    public static final int COLOR_MONEY = Color.BLUE;
    public static final int COLOR_DEFAULT = Color.BLACK;
    public static final String START_SYMBOL = "> ";

    private final int senderPid;
    private final int receiverPid;
    private final String name;
    private final int nameColor;
    private final String textRaw;
    private final String textModified;
    private final int textColor;

    ChatLine(int senderPid, int receiverPid, String name, int nameColor, String text, int textColor) {
        this.senderPid = senderPid;
        this.receiverPid = receiverPid;
        this.name = name;
        // A color of 0, which is fully transparent in Android's ARGB ints, falls back to
        // COLOR_DEFAULT.
        this.nameColor = (nameColor == 0) ? COLOR_DEFAULT : nameColor;
        this.textRaw = text;
        // Replacements run in Smiley.values() order, so when one combination contains another,
        // whichever comes first in that order is replaced first.
        for(final Smiley smiley : Smiley.values())
            text = text.replace(smiley.getTextCombination(), smiley.getUtf8Symbol());
        this.textModified = text;
        this.textColor = (textColor == 0) ? COLOR_DEFAULT : textColor;
    }

    public int getSenderPid() {
        return senderPid;
    }

    public int getReceiverPid() {
        return receiverPid;
    }

    public String getName() {
        return name;
    }

    public int getNameColor() {
        return nameColor;
    }

    public String getText() {
        return textModified;
    }

    public int getTextColor() {
        return textColor;
    }
}
