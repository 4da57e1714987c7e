/*
 * Models a playing card as a suit and rank pair, where a null suit or rank marks a face-down or
 * unknown card, written as "##". Cards are built directly or parsed from two-character codes: suit
 * letter first, then rank character, with 0 for ten. For known cards, toString writes back the
 * same uppercase codes, so parseCards and toString(List) round-trip. Static helpers check for a
 * same-suit run, add up point values and look for unknown cards. equals and hashCode use suit and
 * rank only, so the tag rides along without affecting identity. The neighbour methods give the
 * card one suit or rank away and stop at the ends instead of wrapping.
 */
package com.syvavex.ginrummy.game.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Card {

    private static final String UNKNOWN_CARD = "##";

    public enum Suit {

        SPADES('S', "Spades"),
        CLUBS('C', "Clubs"),
        DIAMONDS('D', "Diamonds"),
        HEARTS('H', "Hearts");

        private char ch;
        private String fullName;

        private Suit(char ch, String fullName) {
            this.ch = ch;
            this.fullName = fullName;
        }

        private static Suit fromChar(char ch) {
            for (Suit s : Suit.values()) {
                if (s.ch == ch)
                    return s;
            }
            return null;
        }

        /**
         * Suit order is S, C, D, H, and the first suit maps to itself rather than wrapping round
         * to HEARTS.
         */
        private Suit prev() {
            switch (ch) {
                case 'S':
                case 'C':
                    return SPADES;
                case 'D':
                    return CLUBS;
                case 'H':
                    return DIAMONDS;
            }
            return SPADES;
        }

        /**
         * HEARTS maps to itself, so there is no suit after the last one.
         */
        private Suit next() {
            switch (ch) {
                case 'S':
                    return CLUBS;
                case 'C':
                    return DIAMONDS;
                case 'D':
                    return HEARTS;
                case 'H':
                    return HEARTS;
            }
            return HEARTS;
        }

    }

    public enum Rank {

        ACE('A', "Ace"),
        TWO('2', "Two"),
        THREE('3', "Three"),
        FOUR('4', "Four"),
        FIVE('5', "Five"),
        SIX('6', "Six"),
        SEVEN('7', "Seven"),
        EIGHT('8', "Eight"),
        NINE('9', "Nine"),
        TEN('0', "Ten"),
        JACK('J', "Jack"),
        QUEEN('Q', "Queen"),
        KING('K', "King");

        private char ch;
        private String fullName;

        private Rank(char ch, String fullName) {
            this.ch = ch;
            this.fullName = fullName;
        }

        /**
         * Point value used by getCardsSum: the ace counts 1, two to nine count their face value,
         * and ten and the court cards count 10.
         */
        public int getValue() {
            switch (this) {
                case ACE:
                    return 1;
                case TWO:
                    return 2;
                case THREE:
                    return 3;
                case FOUR:
                    return 4;
                case FIVE:
                    return 5;
                case SIX:
                    return 6;
                case SEVEN:
                    return 7;
                case EIGHT:
                    return 8;
                case NINE:
                    return 9;
                case TEN:
                case JACK:
                case QUEEN:
                case KING:
                    return 10;
            }
            throw new RuntimeException("Unknown rank " + this);
        }

        private static Rank fromChar(char ch) {
            for (Rank r : Rank.values()) {
                if (r.ch == ch)
                    return r;
            }
            return null;
        }

        /**
         * Switches on ch, unlike next, which switches on the constant. ACE and TWO both give ACE,
         * so there is no rank below the ace.
         */
        private Rank prev() {
            switch (ch) {
                case '2':
                case 'A':
                    return ACE;
                case '3':
                    return TWO;
                case '4':
                    return THREE;
                case '5':
                    return FOUR;
                case '6':
                    return FIVE;
                case '7':
                    return SIX;
                case '8':
                    return SEVEN;
                case '9':
                    return EIGHT;
                case '0':
                    return NINE;
                case 'J':
                    return TEN;
                case 'Q':
                    return JACK;
                case 'K':
                    return QUEEN;
                default:
                    throw new RuntimeException("Unknown rank " + this);
            }
        }

        /**
         * QUEEN and KING both give KING, so nextRankCard on a king returns a card equal to itself.
         */
        private Rank next() {
            switch (this) {
                case ACE:
                    return TWO;
                case TWO:
                    return THREE;
                case THREE:
                    return FOUR;
                case FOUR:
                    return FIVE;
                case FIVE:
                    return SIX;
                case SIX:
                    return SEVEN;
                case SEVEN:
                    return EIGHT;
                case EIGHT:
                    return NINE;
                case NINE:
                    return TEN;
                case TEN:
                    return JACK;
                case JACK:
                    return QUEEN;
                case QUEEN:
                case KING:
                    return KING;
                default:
                    throw new RuntimeException("Unknown rank " + this);
            }

        }

    }

    /**
     * Expects exactly two characters, suit first, and ignores case. "h0" gives the ten of hearts
     * and "##" gives an unknown card. A character matching no suit or rank leaves that field null,
     * so the result then reports isUnknown.
     */
    public static Card fromString(String s) {
        if (s.length() != 2)
            throw new IllegalArgumentException(s);
        s = s.toUpperCase(Locale.US);
        char suit = s.charAt(0);
        char rank = s.charAt(1);

        if ((suit == '#') && (rank == '#'))
            return new Card();

        return new Card(Suit.fromChar(suit), Rank.fromChar(rank));
    }

    public static LinkedList<Card> parseCards(String str) {

        LinkedList<Card> list = new LinkedList<>();

        // Surrounding whitespace is dropped before the length check, so " S5HK " parses to [S5,
        // HK]. A blank string gives an empty list, and an odd length throws.
        str = str.trim();

        if (TextUtils.isEmpty(str))
            return list;

        if (str.length() % 2 == 1) {
            throw new IllegalArgumentException(str);
        }

        str = str.toUpperCase(Locale.US);

        for (int i = 0; i < str.length() / 2; ++i) {
            list.add(Card.fromString(str.substring(i * 2, i * 2 + 2)));
        }

        return list;
    }

    /**
     * Sorting a copy by rank leaves the caller's list unchanged. Each neighbour in rank order must
     * then be adjacent and of the same suit, so S5 S7 S6 is a run while S5 S6 H7 is not.
     */
    public static boolean isRun(List<Card> cards) {
        if (cards.size() < Hit.MIN_COUNT)
            return false;

        List<Card> clone = new ArrayList<>(cards);
        Collections.sort(clone, new Comparator<Card>() {

            @Override
            public int compare(Card lhs, Card rhs) {
                return lhs.rank.compareTo(rhs.rank);
            }
        });

        Card prev = clone.get(0);

        for (int i = 1; i < clone.size(); ++i) {
            Card next = clone.get(i);
            if (!next.isAdjacent(prev) || next.suit != prev.suit)
                return false;
            prev = next;
        }

        return true;
    }

    /**
     * Throws at the first unknown card instead of skipping it, since a closed card has no value.
     * For example, SK, H0, DA sums to 10 + 10 + 1 = 21.
     */
    public static int getCardsSum(List<Card> cards) {
        int sum = 0;
        for (Card c : cards) {
            if (c.isUnknown())
                throw new IllegalArgumentException(
                        "Cannot count card points: " + cards);
            sum += c.getRank().getValue();
        }
        return sum;
    }

    public static boolean containsUnknown(List<Card> cards) {
        // Relies on equals, so it matches only cards whose suit and rank are both null, as built
        // by the no-argument constructor or cleared by setClose.
        return cards.contains(new Card());
    }

    private Suit suit;
    private Rank rank;

    /**
     * Caller-owned attachment, left out of equals and hashCode.
     */
    private Object tag;

    public Card(Suit suit, Rank rank) {
        this.suit = suit;
        this.rank = rank;
    }

    public Card() {
        this.suit = null;
        this.rank = null;
    }

    /**
     * Compares rank ordinals only, ignoring suit, and also counts ace and king as neighbours. Both
     * cards must be known, since rank is dereferenced.
     */
    public boolean isAdjacent(Card other) {

        if (((rank.ordinal() - other.rank.ordinal() == 1) || (rank.ordinal() - other.rank.ordinal() == -1)))
            return true;
        if ((rank == Rank.ACE && other.rank == Rank.KING) || ((rank == Rank.KING && other.rank == Rank.ACE)))
            return true;
        return false;
    }

    public boolean isOpen() {
        return !((suit == null) || (rank == null));
    }

    public void setClose() {
        suit = null;
        rank = null;
    }

    public boolean isUnknown() {
        return (suit == null) || (rank == null);
    }

    public Rank getRank() {
        return rank;
    }

    public Suit getSuit() {
        return suit;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        // The leading empty string forces string concatenation; without it the two chars would be
        // added as numbers.
        return (suit == null || rank == null) ? UNKNOWN_CARD : ("" + suit.ch + rank.ch);
    }

    public String getFullName() {
        return (suit == null || rank == null) ? UNKNOWN_CARD : (rank.fullName + " of " + suit.fullName);
    }

    public static String toString(List<Card> cards) {
        StringBuilder sb = new StringBuilder(cards.size() * 2);

        for (Card c : cards) {
            sb.append(c.toString());
        }

        return sb.toString();
    }

    /**
     * All four neighbour methods need a known card and return a new Card without a tag, leaving
     * this card untouched.
     */
    public Card prevSuitCard() {
        return new Card(suit.prev(), rank);
    }

    public Card nextSuitCard() {
        return new Card(suit.next(), rank);
    }

    public Card prevRankCard() {
        return new Card(suit, rank.prev());
    }

    public Card nextRankCard() {
        return new Card(suit, rank.next());
    }

    /**
     * Mixes rank and then suit with the prime 31, counting null as 0, so cards that are equal
     * under equals hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((rank == null) ? 0 : rank.hashCode());
        result = prime * result + ((suit == null) ? 0 : suit.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Card))
            return false;
        Card other = (Card) obj;
        if (rank != other.rank)
            return false;
        if (suit != other.suit)
            return false;
        return true;
    }
}
