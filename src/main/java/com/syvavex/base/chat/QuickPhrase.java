/*
 * Fixed chat phrases whose text is both shown and sent unchanged, since getDisplayedString and
 * getCodedString both return the same phrase.
 */
package com.syvavex.base.chat;

public enum QuickPhrase implements ChatObject {
    GL("gl"),
    BRB("brb"),
    GOOD_DAY("Have a good day!"),
    NICE_HAND("Nice hand!"),
    THX("Thank you"),
    THX_PLAYING("TY for playing"),
    THX_WAITING("TY for waiting");

    private final String phrase;

    private QuickPhrase(String phrase) {
        this.phrase = phrase;
    }

    /**
     * Same value as the coded string; it is the text combination this phrase matches.
     */
    public String getTextCombination() {
        return phrase;
    }

    @Override
    public String getDisplayedString() {
        return phrase;
    }

    @Override
    public String getCodedString() {
        return phrase;
    }

}
