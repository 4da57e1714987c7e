/*
 * Wraps an ordered list of cards: popFirst takes from the front and add appends at the end.
 * replaceAll and getCards copy their lists, so the pile and callers never share one list.
 */
package com.syvavex.ginrummy.game.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered heap of cards: a hand, the stock or the discards
 */
public class Pile {
	private List<Card> cards = new ArrayList<Card>();

	public void clear() {
		cards.clear();
	}

	public void replaceAll(List<Card> list) {
		// Copies the argument, so later changes to it do not reach the pile.
		cards = new ArrayList<Card>(list);
	}

	public void add(Card card) {
		cards.add(card);
	}

	public void addAll(List<Card> list) {
		cards.addAll(list);
	}

	public boolean remove(Card card) {
		// Removes only the first equal card; returns false when none is present.
		return cards.remove(card);
	}

	public Card popFirst() {
		// Returns null on an empty pile instead of throwing.
		return cards.isEmpty() ? null : cards.remove(0);
	}

	public Card get(int index) {
		// Throws for an index outside 0 to size() - 1.
		return cards.get(index);
	}

	public int size() {
		return cards.size();
	}

	public boolean containsCard(Card card) {
		return cards.contains(card);
	}

	public boolean hasOpen() {
		for (Card c : cards) {
			if (c.isOpen())
				return true;
		}
		return false;
	}

	public List<Card> getCards() {
		// A read-only snapshot; later changes to the pile do not show in it.
		return Collections.unmodifiableList(new ArrayList<Card>(cards));
	}

	@Override
	public String toString() {
		return Card.toString(cards);
	}
}
