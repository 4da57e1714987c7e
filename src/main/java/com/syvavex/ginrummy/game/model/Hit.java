/*
 * Holds a group of cards: either a run of same-suit cards in rank order, flagged horizontal and
 * also reported by isStreet, or a set of cards of one rank. getAllHits finds every run and set of
 * at least MIN_COUNT cards in a hand by scanning two sorted copies. The changeHits helpers try to
 * lay one extra card onto existing groups, runs before sets, and change the first group that
 * accepts it. Equality and hashing look only at the ordered card list, not at the run flag.
 */
package com.syvavex.ginrummy.game.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * A run or a set of cards
 */
public class Hit {
    public static final int MIN_COUNT = 3;
    private boolean isHorizontal = false;
    /**
     * Kept in order; for runs, canAddCardToHit takes the first card as the low end and the last as
     * the high end.
     */
    private LinkedList<Card> cards = new LinkedList<Card>();

    public Hit() {
    }

    public Hit(List<Card> list) {
        this();
        this.cards.addAll(list);
    }

    public Hit(List<Card> list, boolean isHorizontal) {
        this();
        this.isHorizontal = isHorizontal;
        this.cards.addAll(list);
    }

    public Hit(Card... cards) {
        this();
        for (Card card : cards) {
            this.cards.add(card);

        }
    }

    /**
     * Copies the card list, so later additions to either hit do not affect the other, but the Card
     * objects themselves are shared.
     */
    public Hit(Hit cl) {
        this();
        cards.addAll(cl.cards);
        this.isHorizontal = cl.isHorizontal;
    }

    public int getSize() {
        return cards.size();
    }

    public boolean isStreet() {
        return isHorizontal;
    }

    public Card getFirstCard() {
        if (!cards.isEmpty()) {
            return cards.get(0);
        }
        return null;
    }

    public Card getLastCard() {
        if (!cards.isEmpty()) {
            return cards.get(cards.size() - 1);
        }
        return null;
    }

    @Override
    public String toString() {
        return Card.toString(cards);
    }


    public List<Card> getCards() {
        // A read-only view, not a copy: cards added later by canAddCardToHit show through it.
        return Collections.unmodifiableList(cards);
    }

    /**
     * Every card must be known, since both comparators read suit and rank ordinals. A card may be
     * reported in both a run and a set.
     */
    public static List<Hit> getAllHits(List<Card> cards) {
        List<Hit> hits = new ArrayList<>();

        List<Card> cardsCopy = new ArrayList<>();
        cardsCopy.addAll(cards);

        Collections.sort(cardsCopy, new Comparator<Card>() {
            public int compare(Card left, Card right) {
                if (left.getSuit().ordinal() != right.getSuit().ordinal()) {
                    return left.getSuit().ordinal() - right.getSuit().ordinal();
                } else {
                    return left.getRank().ordinal() - right.getRank().ordinal();
                }
            }
        });

        List<Card> tempHit = new ArrayList<>();
        // Run pass over suit-then-rank order: S5 S6 S7 S9 D5 H5 grows S5 S6 S7, then S9 breaks the
        // chain and the three are saved as a run. A repeated card also breaks the chain, since its
        // rank ordinal is not one higher.
        for (Card card : cardsCopy) {
            if (tempHit.isEmpty()) {
                tempHit.add(card);
                continue;
            }

            if (tempHit.get(tempHit.size() - 1).getRank().ordinal() == card.getRank().ordinal() - 1
                    && tempHit.get(tempHit.size() - 1).getSuit().ordinal() == card.getSuit().ordinal()) {
                tempHit.add(card);
                continue;
            }

            if (tempHit.size() >= MIN_COUNT) {
                hits.add(new Hit(tempHit, true));
            }
            tempHit.clear();
            tempHit.add(card);
        }

        // The last chain never meets a breaking card, so it is checked after the loop.
        if (tempHit.size() >= MIN_COUNT) {
            hits.add(new Hit(tempHit, true));
        }

        tempHit.clear();

        Collections.sort(cardsCopy, new Comparator<Card>() {
            public int compare(Card left, Card right) {
                if (left.getRank().ordinal() != right.getRank().ordinal()) {
                    return left.getRank().ordinal() - right.getRank().ordinal();
                } else {
                    return left.getSuit().ordinal() - right.getSuit().ordinal();
                }
            }
        });

        // Set pass over rank-then-suit order: the same hand yields S5 D5 H5, which is saved when
        // S6 arrives.
        for (Card card : cardsCopy) {
            if (tempHit.isEmpty()) {
                tempHit.add(card);
                continue;
            }

            if (tempHit.get(tempHit.size() - 1).getRank().ordinal() == card.getRank().ordinal()) {
                tempHit.add(card);
                continue;
            }

            if (tempHit.size() >= MIN_COUNT) {
                hits.add(new Hit(tempHit, false));
            }
            tempHit.clear();
            tempHit.add(card);
        }

        if (tempHit.size() >= MIN_COUNT) {
            hits.add(new Hit(tempHit, false));
        }
        tempHit.clear();
        return hits;
    }


    public int getSum() {
        return Card.getCardsSum(cards);
    }

    public boolean isHorizontal() {
        return isHorizontal;
    }

    public void setHorizontal(boolean isHorizontal) {
        this.isHorizontal = isHorizontal;
    }

    /**
     * Adds the card when it fits and reports whether it did, so true means this hit has changed.
     * The hit must not be empty. A run accepts only the card one rank below its first card or one
     * above its last, in that card's suit, and places it at that end. A set accepts any card of
     * its rank.
     */
    public boolean canAddCardToHit(Card addingCard) {
        final Card firstHitCard = getFirstCard();
        final Card lastHitCard = getLastCard();

        if (isStreet()) {
            Card firstCard = firstHitCard.prevRankCard();
            Card lastCard = lastHitCard.nextRankCard();

            if (firstCard.equals(addingCard)) {
                cards.addFirst(addingCard);
                return true;
            } else if (lastCard.equals(addingCard)) {
                cards.addLast(addingCard);
                return true;
            }
        } else {
            Card.Rank rank = firstHitCard.getRank();
            if (addingCard.getRank() == rank) {
                cards.add(addingCard);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs are tried before sets, and the loops stop at the first hit that takes the card, so the
     * card joins at most one hit.
     */
    public static boolean changeHits(List<Hit> hits, final Card addingCard) {
        // first the runs
        for (Hit hit : hits) {
            boolean isCanHit = hit.isStreet() && hit.canAddCardToHit(addingCard);

            if (isCanHit) {
                return true;
            }
        }

        // second the sets
        for (Hit hit : hits) {
            boolean isCanHit = !hit.isStreet() && hit.canAddCardToHit(addingCard);

            if (isCanHit) {
                return true;
            }
        }
        return false;
    }

    public static boolean changeHits(Meld meld, List<Card> opponentCards, final Card addingCard) {
        // When meld.isGin(opponentCards) holds, no hit is changed and false is returned.
        if (meld.isGin(opponentCards)) {
            return false;
        }

        // first the runs
        for (Hit hit : meld.getHits()) {
            boolean isCanHit = hit.isStreet() && hit.canAddCardToHit(addingCard);

            if (isCanHit) {
                return true;
            }
        }

        // second the sets
        for (Hit hit : meld.getHits()) {
            boolean isCanHit = !hit.isStreet() && hit.canAddCardToHit(addingCard);

            if (isCanHit) {
                return true;
            }
        }

        return false;
    }

    public static boolean cardInHits(List<Hit> hits, final Card card) {
        for (Hit hit : hits) {
            // Uses Card.equals, so suit and rank decide and tags are ignored.
            if (hit.getCards().contains(card)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the ordered card list, consistent with equals, so two hits holding the same
        // cards in a different order are not equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cards == null) ? 0 : cards.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Hit other = (Hit) obj;
        if (cards == null) {
            if (other.cards != null)
                return false;
        } else if (!cards.equals(other.cards))
            return false;
        return true;
    }
}
