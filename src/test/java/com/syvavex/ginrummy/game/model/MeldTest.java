/*
 * Checks the gin rummy rules in Meld, Hit and Card. melds parses a hand, finds every hit (run or
 * set) in it, and lists the arrangements whose deadwood, the card sum minus the arrangement's
 * score, is within a limit. describe prints each arrangement as its index followed by its hits.
 * For SPLIT_HAND the sum is 67: the best arrangement scores 66 (1 deadwood), and the longest run
 * with J-K scores 52 (15 deadwood). The tests cover the search order, the knock limit, gin, the
 * choice of the best arrangement, and laying off onto one arrangement.
 */
package com.syvavex.ginrummy.game.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The gin rules the knock, the meld choice and laying off rest on
 */
public class MeldTest {

	// 4-7 of spades with two more sevens, J-K of clubs and an ace: best is 4-6, J-K and the sevens, 1 point left
	private static final String SPLIT_HAND = "S4S5S6S7H7D7CJCQCKHA";

	private static List<Meld> melds(String hand, int limit) {
		List<Card> cards = Card.parseCards(hand);
		// The card sum is passed so that each arrangement's deadwood can be checked against limit;
		// the tests use 100 to keep them all.
		return Meld.findMeldsLimit(Hit.getAllHits(cards), limit, Card.getCardsSum(cards));
	}

	private static String describe(List<Meld> melds) {
		StringBuilder sb = new StringBuilder();
		for (Meld meld : melds) {
			sb.append(meld.getIndex()).append(meld.getHits()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void meldSearchSplitsOverlappingRunsAndSetsInAFixedOrder() {
		// Arrangement 0 keeps the long spade run; arrangement 1 moves S7 into the set of sevens.
		assertEquals("0[S4S5S6S7, CJCQCK] 1[S4S5S6, CJCQCK, S7D7H7]", describe(melds(SPLIT_HAND, 100)));
		assertEquals("0[S5S6S7, C7D7H7] 1[S7C7D7H7]", describe(melds("S5S6S7C7D7H7CKD9H2S2", 100)));
		assertEquals("0[S7S8S9, C7C8C9, H7H8H9] 1[S7C7H7, S8C8H8, S9C9H9]",
				describe(melds("S7S8S9H7H8H9C7C8C9DK", 100)));

		// the other client recomputes the list from his own copy of the hand: order must not matter
		List<Card> shuffled = Card.parseCards(SPLIT_HAND);
		Collections.reverse(shuffled);
		// Reversing the cards must give the same arrangements with the same indexes.
		assertEquals(describe(melds(SPLIT_HAND, 100)),
				describe(Meld.findMeldsLimit(Hit.getAllHits(shuffled), 100, Card.getCardsSum(shuffled))));
	}

	@Test
	public void aRunIsThreeCardsInARowOfOneSuit() {
		assertTrue(Card.isRun(Card.parseCards("S6S4S5")));
		assertFalse(Card.isRun(Card.parseCards("S4H5S6")));
		assertFalse(Card.isRun(Card.parseCards("S4S5")));
	}

	@Test
	public void knockLimitKeepsOnlyMeldsWithinTheDeadwoodAndReindexes() {
		List<Meld> melds = melds(SPLIT_HAND, 1);
		assertEquals("0[S4S5S6, CJCQCK, S7D7H7]", describe(melds));
		// 67 - 66 = 1, exactly the knock limit.
		assertEquals(1, Card.getCardsSum(Card.parseCards(SPLIT_HAND)) - melds.get(0).getScore());
		// With limit 0 no arrangement of this hand qualifies, so the list is empty.
		assertTrue(melds(SPLIT_HAND, 0).isEmpty());
	}

	@Test
	public void ginNeedsEveryCardInAHit() {
		List<Card> hand = Card.parseCards("SAS2S3H9H0HJHQD5C5H5");
		// All 10 cards fall into hits, so even limit 0 leaves one arrangement.
		List<Meld> melds = melds("SAS2S3H9H0HJHQD5C5H5", 0);
		assertEquals(1, melds.size());
		assertTrue(melds.get(0).isGin(hand));

		List<Card> more = new ArrayList<Card>(hand);
		more.add(Card.fromString("DK"));
		// DK belongs to no hit, so the larger hand is not gin.
		assertFalse(melds.get(0).isGin(more));
		assertFalse(Meld.selectBestMeld(melds(SPLIT_HAND, 1)).isGin(Card.parseCards(SPLIT_HAND)));
	}

	@Test
	public void bestMeldsKeepTheirObjectsIndexesAndTies() {
		List<Meld> all = melds(SPLIT_HAND, 100);
		List<Meld> best = Meld.findBestMeldsLimit(all);
		assertEquals(1, best.size());
		// The best arrangement is the same object as in the full list and keeps its index 1.
		assertSame(all.get(1), best.get(0));
		assertEquals(1, best.get(0).getIndex());
		assertSame(all.get(1), Meld.selectBestMeld(all));
		assertEquals(66, Meld.findBestMeld(Hit.getAllHits(Card.parseCards(SPLIT_HAND))).getScore());

		// three runs or three sets: both kept, the first one is selected
		List<Meld> tie = melds("S7S8S9H7H8H9C7C8C9DK", 10);
		// Three runs and three sets both score 24 × 3 = 72, so both are kept, and selectBestMeld
		// returns the earlier one.
		assertEquals(2, Meld.findBestMeldsLimit(tie).size());
		assertSame(tie.get(0), Meld.selectBestMeld(tie));

		// An empty list gives an empty arrangement rather than null.
		Meld none = Meld.selectBestMeld(new ArrayList<Meld>());
		assertTrue(none.getHits().isEmpty());
		assertFalse(none.isGin(Card.parseCards("SK")));
	}

	@Test
	public void layingOffChangesOnlyThatMeldsOwnHits() {
		List<Card> hand = Card.parseCards(SPLIT_HAND);
		List<Meld> melds = melds(SPLIT_HAND, 100);
		Meld meld = melds.get(1);

		assertTrue(Hit.changeHits(meld, hand, Card.fromString("S3")));
		assertTrue(Hit.changeHits(meld, hand, Card.fromString("C7")));
		assertTrue(Hit.changeHits(meld, hand, Card.fromString("C0")));
		// S8 fails because S7 sits in the set in this arrangement, so the run ends at S6.
		assertFalse(Hit.changeHits(meld, hand, Card.fromString("S8")));
		assertEquals("1[S3S4S5S6, C0CJCQCK, S7D7H7C7]", describe(Collections.singletonList(meld)));
		// the other arrangement shares the clubs run, but not its Hit object
		assertEquals("0[S4S5S6S7, CJCQCK]", describe(Collections.singletonList(melds.get(0))));

		// no laying off on a gin hand
		List<Card> gin = Card.parseCards("SAS2S3H9H0HJHQD5C5H5");
		Meld ginMeld = Meld.findBestMeld(Hit.getAllHits(gin));
		// A gin hand takes no laid-off card, so its score stays at 6 + 39 + 15 = 60.
		assertFalse(Hit.changeHits(ginMeld, gin, Card.fromString("S4")));
		assertEquals(60, ginMeld.getScore());
	}
}
