/*
 * Chat smileys that each pair a typed text code with a display string. getCodedString returns the
 * typed code for sending, and getDisplayedString returns the third constructor argument for
 * showing.
 */
package com.syvavex.base.chat;

public enum Smiley implements ChatObject {
    GRINNING_FACE (":D", 0x1F601, "\uD83D\uDE01"),
    /**
     * ';' + ")" is char-plus-String concatenation, so the code is an ordinary two-character
     * String.
     */
    WINKING_FACE (';' + ")", 0x1F609, "\uD83D\uDE09"),
    SMILING_FACE_HEARTH ("\u263A\u2665", 0x1F60D, "\uD83D\uDE0D"),
    SMILING_FACE ("\u263A", 0x1F60A, "\uD83D\uDE0A"),
    SMIRKING_FACE (":^,", 0x1F60F, "\uD83D\uDE0F"),
    LOUDLY_CRYING_FACE (":*(", 0x1F62D, "\uD83D\uDE2D"),
    FACE_THROWING_A_KISS (":*", 0x1F618, "\uD83D\uDE18"),
    STUCK_OUT_TONGUE (';' + "P", 0x1F61C, "\uD83D\uDE1C"),
    DISAPPOINTED_FACE ("\u2639", 0x1F61E, "\uD83D\uDE1E"),
    ANGRY_FACE ("X(", 0x1F620, "\uD83D\uDE20"),
    POUTING_FACE (":-T", 0x1F621, "\uD83D\uDE21"),
    CRYING_FACE (":'(", 0x1F622, "\uD83D\uDE22");

    private final String code;
    
    /**
     * Kept as given in the constructor; neither ChatObject method uses it, so it is only reachable
     * through getUtf8Code.
     */
    private final int utf8Code;
    private final String utf8String;
    
    private Smiley(String code, int utf8Code, String utf8String) {
        this.code = code;
        this.utf8Code = utf8Code;
        this.utf8String = utf8String;
    }
    
    /**
     * Returns the same value as getCodedString.
     */
    public String getTextCombination() {
        return code;
    }
    
    public int getUtf8Code() {
        return utf8Code;
    }
    
    public String getUtf8Symbol() {
        return utf8String;
    }

    @Override
    public String getDisplayedString() {
        return utf8String;
    }

    @Override
    public String getCodedString() {
        return code;
    }

}
