/*
 * Holds an ordered list of card views inside a frame and a scale, while subclasses decide where
 * each view goes through getPosition, getPositionOfOpenCard and getIndex. replaceAll rebuilds the
 * views from model cards and places them without animation. relayout moves the existing views with
 * the standard animation and can sort them by suit, then rank. updateAll swaps model cards into
 * the existing views by index, so each view keeps its position.
 */
package com.syvavex.ginrummy.game;

import android.graphics.PointF;
import android.graphics.RectF;

import com.syvavex.ginrummy.game.model.Card;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public abstract class CardsLayout {
	protected LinkedList<CardView> cards = new LinkedList<CardView>();
	protected RectF frame;
	protected float scale;
	private boolean visible;
	
	protected CardsLayout(float scale) {
		this.scale = scale;
	}
	
	public RectF getFrame() {
		// A copy is returned, but setFrame keeps the caller's rect itself, so later changes the
		// caller makes to that rect affect this layout.
		return new RectF(frame);
	}
	
	public PointF getCenter() {
		return new PointF((frame.left + frame.right) / 2, (frame.bottom + frame.top) / 2);
	}
	
	public void setFrame(RectF frame) {
		this.frame = frame;
	}
	
	public boolean contains(float x, float y) {
		// This expects frames whose top holds the larger y, as Position.getBoundingRect builds
		// them. The edges are excluded.
		return x > frame.left && x < frame.right && y > frame.bottom && y < frame.top;
	}

	public float getScale() {
		return scale;
	}
	
	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getCardWidth() {
		return CardView.DEFAULT_WIDTH * scale;
	}
	
	public float getCardHeight() {
		return CardView.DEFAULT_HEIGHT * scale;
	}
	
	public void add(CardView card) {
		cards.add(card);
	}

	public void replaceAll(List<Card> list) {
		replaceAll(list, false);
	}
	
	public void replaceAll(List<Card> cardList, boolean openSort) {
		cards.clear();
		for (Card card : cardList) {
			CardView cardView = new CardView(card);
			cards.add(cardView);
		}
		// Cards are ordered by suit ordinal, then rank ordinal; these small ordinals cannot
		// overflow when subtracted.
		if (openSort) Collections.sort(cards, new Comparator<CardView>() {
			@Override
			public int compare(CardView object1, CardView object2) {
				if (object1.getCard().getSuit().ordinal() != object2.getCard().getSuit().ordinal())
					return object1.getCard().getSuit().ordinal() - object2.getCard().getSuit().ordinal();
				return object1.getCard().getRank().ordinal() - object2.getCard().getRank().ordinal();
			}
		});
		
		for (CardView card : cards)
			card.setPosition(openSort ? getPositionOfOpenCard(card) : getPosition(card));
	}
	
	public void updateAll(List<Card> cardList) {
		// Pairing is by index, so cardList must have the same length and order as the views;
		// otherwise the method throws before anything changes.
		if (this.cards.size() != cardList.size()) {
			throw new IllegalArgumentException("Cannot update my cards: " + cards + " in hand but recieved " + cardList);
		}
		for (int i = 0; i < cardList.size(); i++) {
			cards.get(i).setCard(cardList.get(i));
		}
	}
	
	public boolean remove(CardView card) {
		return cards.remove(card);
	}
	
	public CardView removeLast() {
		return cards.removeLast();
	}
	
	public CardView getLast() {
		return cards.getLast();
	}

	/**
	 * Tries to find regular card in layout
	 * If not found tries to find closed card
	 * @param needle - regular full card
	 * @return CardView containing regular card
	 */
	public CardView find(Card needle) {
		// An exact match is tried first. For an open needle, the first view holding an unknown
		// card is returned instead, and null is returned if neither search succeeds.
		for (CardView card : cards) {
			if (card.getCard().equals(needle)) {
				return card;
			}
		}
		if (needle.isOpen()) {
			for (CardView card : cards) {
				if (card.getCard().isUnknown()) {
					return card;
				}
			}
		}
		return null;
	}
	
	public abstract int getIndex(float x, float y);	
	public abstract CardView.Position getPosition(CardView card);
	
	/**
	 * Gets position of card in closed layout as if it was in open one
	 * @param card closed card
	 */
	public abstract CardView.Position getPositionOfOpenCard(CardView card);


	public void relayout() {
		relayout(false);
	}
	
	public void relayout(boolean open) {
		// Sorting happens only when every card is known; otherwise the current order is kept and
		// only positions change.
		if (open && !hasUnknownCard()) {
			Collections.sort(cards, new Comparator<CardView>() {
				@Override
				public int compare(CardView object1, CardView object2) {
					if (object1.getCard().getSuit().ordinal() != object2.getCard().getSuit().ordinal())
						return object1.getCard().getSuit().ordinal() - object2.getCard().getSuit().ordinal();
					return object1.getCard().getRank().ordinal() - object2.getCard().getRank().ordinal();
				}
			});
		}
		// Each move uses the standard 300 ms duration with no delay.
		for (CardView card : cards)
			card.setPosition(open ? getPositionOfOpenCard(card) : getPosition(card), true);
	}
	
	/**
	 * The live list is returned, so callers that change it change the layout directly.
	 */
	public LinkedList<CardView> getCards() {
		return cards;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public boolean hasUnknownCard() {
		for (CardView cardView : cards) {
			if (cardView.getCard().isUnknown())
				return true;
		}
		return false;
	}
	
	/**
	 * @return
	 *  minimal width and height of frame with opened cards
	 */
	public abstract PointF getMinimalFrameSize();

}
