package com.syvavex.ginrummy.game.model;

import com.zenberel.utils.SublistIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One arrangement of a hand into non-overlapping runs and sets.
 * The cards outside its hits are the deadwood: cards sum - score.
 */
public class Meld {
	private List<Hit> hits = new ArrayList<Hit>();
	private int index;

	public Meld() {
	}

	private Meld(List<Hit> chosen, int index) {
		for (Hit hit : chosen) {
			hits.add(new Hit(hit)); // own copies: laying off changes them
		}
		this.index = index;
	}

	/**
	 * Every complete arrangement of the hits whose deadwood is at most maxDeadwood, in a fixed order
	 * (the index of a meld is its place in this list; the other client recomputes it).
	 * The maximal hits are split into candidates: each run into its windows of 3 or more cards
	 * (longest first, then from the lowest card), each set into itself and then its 3-card subsets.
	 * Arrangements are sets of disjoint candidates, listed in the lexicographic order of their
	 * candidate indexes. An arrangement is complete when no candidate fits beside it and none of its
	 * hits can take a free card (nor a card of an adjacent run).
	 */
	public static List<Meld> findMeldsLimit(List<Hit> hits, int maxDeadwood, int cardsSum) {
		List<Hit> candidates = new ArrayList<Hit>();
		List<Card> cards = new ArrayList<Card>();
		for (Hit hit : hits) {
			List<Card> hitCards = hit.getCards();
			for (Card card : hitCards) {
				// Distinct cards of all hits; these are the cards isComplete tries to add to hits.
				if (!cards.contains(card))
					cards.add(card);
			}
			if (hit.isStreet()) {
				// For example, a run of 5 gives one window of 5, two of 4 and three of 3: six
				// candidates.
				for (int size = hitCards.size(); size >= Hit.MIN_COUNT; size--) {
					for (int start = 0; start + size <= hitCards.size(); start++)
						candidates.add(new Hit(hitCards.subList(start, start + size), true));
				}
			} else {
				candidates.add(hit);
				SublistIterator<Card> subsets = new SublistIterator<Card>(hitCards);
				while (subsets.hasNext()) {
					List<Card> subset = subsets.next();
					// Only subsets one card smaller: a 4-card set adds its four 3-card subsets,
					// and a 3-card set adds none.
					if (subset.size() == hitCards.size() - 1 && subset.size() >= Hit.MIN_COUNT)
						candidates.add(new Hit(subset, false));
				}
			}
		}

		List<Meld> melds = new ArrayList<Meld>();
		findMelds(candidates, cards, 0, new ArrayList<Hit>(), maxDeadwood, cardsSum, melds);
		return melds;
	}

	private static void findMelds(List<Hit> candidates, List<Card> cards, int from, List<Hit> chosen,
			int maxDeadwood, int cardsSum, List<Meld> melds) {
		// Checked before extending, so a complete arrangement is recorded once and never grown.
		// With no candidates the empty arrangement is complete.
		if (isComplete(candidates, cards, chosen)) {
			int score = 0;
			for (Hit hit : chosen) {
				score += hit.getSum();
			}
			// Deadwood is cardsSum - score. With cardsSum 0 and Integer.MAX_VALUE, as findBestMeld
			// passes, every arrangement is kept.
			if (cardsSum - score <= maxDeadwood)
				melds.add(new Meld(chosen, melds.size()));
			return;
		}
		for (int i = from; i < candidates.size(); i++) {
			Hit hit = candidates.get(i);
			if (!overlaps(chosen, hit) && !joinsRun(chosen, hit)) {
				chosen.add(hit);
				// Continuing from i + 1 keeps candidate indexes increasing, so each arrangement is
				// found exactly once.
				findMelds(candidates, cards, i + 1, chosen, maxDeadwood, cardsSum, melds);
				chosen.remove(chosen.size() - 1);
			}
		}
	}

	private static boolean overlaps(List<Hit> chosen, Hit hit) {
		for (Card card : hit.getCards()) {
			if (Hit.cardInHits(chosen, card))
				return true;
		}
		return false;
	}

	// two runs side by side never make a complete arrangement: they would join
	private static boolean joinsRun(List<Hit> chosen, Hit hit) {
		if (!hit.isStreet())
			return false;
		for (Hit other : chosen) {
			if (other.isStreet() && (new Hit(other).canAddCardToHit(hit.getFirstCard())
					|| new Hit(other).canAddCardToHit(hit.getLastCard())))
				return true;
		}
		return false;
	}

	private static boolean isComplete(List<Hit> candidates, List<Card> cards, List<Hit> chosen) {
		for (Hit candidate : candidates) {
			// A candidate disjoint from the chosen ones could still be added, so the arrangement
			// is not complete yet.
			if (!overlaps(chosen, candidate))
				return false;
		}
		for (Hit hit : chosen) {
			for (Card card : cards) {
				if (hit.getCards().contains(card))
					continue;
				Hit owner = null;
				for (Hit other : chosen) {
					if (other.getCards().contains(card))
						owner = other;
				}
				// a card held by another hit stays there, unless two runs would join
				if (owner != null && (!owner.isStreet() || !hit.isStreet()))
					continue;
				if (new Hit(hit).canAddCardToHit(card))
					return false;
			}
		}
		return true;
	}

	/**
	 * The melds of the list with the least deadwood, the same objects in the same order
	 */
	public static List<Meld> findBestMeldsLimit(List<Meld> melds) {
		List<Meld> best = new ArrayList<Meld>();
		for (Meld meld : melds) {
			// A higher score means less deadwood. A better meld resets the list; equal melds are
			// appended in list order.
			if (!best.isEmpty() && meld.getScore() > best.get(0).getScore())
				best.clear();
			if (best.isEmpty() || meld.getScore() == best.get(0).getScore())
				best.add(meld);
		}
		return best;
	}

	/**
	 * The first meld of the list with the least deadwood, an empty meld for an empty list
	 */
	public static Meld selectBestMeld(List<Meld> melds) {
		List<Meld> best = findBestMeldsLimit(melds);
		return best.isEmpty() ? new Meld() : best.get(0);
	}

	public static Meld findBestMeld(List<Hit> hits) {
		// cardsSum 0 with no limit skips the deadwood filter; only the scores are compared.
		return selectBestMeld(findMeldsLimit(hits, Integer.MAX_VALUE, 0));
	}

	/**
	 * True when every card of the hand lies in a hit
	 */
	public boolean isGin(List<Card> cards) {
		for (Card card : cards) {
			if (!Hit.cardInHits(hits, card))
				return false;
		}
		return true;
	}

	public List<Hit> getHits() {
		// The list is read-only, but the Hit objects in it are the meld's own.
		return Collections.unmodifiableList(hits);
	}

	public int getIndex() {
		return index;
	}

	public int getScore() {
		int score = 0;
		for (Hit hit : hits) {
			score += hit.getSum();
		}
		return score;
	}
}
