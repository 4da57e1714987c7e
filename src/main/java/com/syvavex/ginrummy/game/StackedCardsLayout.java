/*
 * Places a pile of cards on one spot, offsetting the first one or two so the pile shows depth, and
 * can instead spread the cards face up in a grid by suit and rank, using the cards list, frame and
 * card size from CardsLayout.
 */
package com.syvavex.ginrummy.game;

import android.graphics.PointF;

import com.syvavex.ginrummy.game.model.Card;
import com.zenberel.utils.DIPConvertor;

public class StackedCardsLayout extends CardsLayout {

    protected StackedCardsLayout(float scale) {
        super(scale);
    }

	@Override
	public CardView.Position getPosition(CardView card) {
		int index = (cards.indexOf(card));
		if (index == -1)
			throw new IllegalArgumentException(card.getCard().toString() + " not found in " + cards.toString());
		
		// The first of three or more cards takes two steps, the first of two or the second of
		// three or more one step, others none; each step is 2dp right and 2dp down. Example: of
		// five cards, index 0 is centred at left + 4dp + w/2, bottom - 4dp + h/2.
		int mod = 0;
		if (index == 0 && cards.size() >= 3) {
			mod = 2;
		} else if (index == 0 && cards.size() == 2 || index == 1 && cards.size() >= 3) {
			mod = 1;
		}
		mod = -mod;
		
		float x = frame.left - (DIPConvertor.dptopx(2) * mod) + getCardWidth() / 2.0f;
		float y = frame.bottom + mod * (DIPConvertor.dptopx(2)) + getCardHeight() / 2.0f;
		
		return new CardView.Position(x, y, getCardWidth(), getCardHeight(), 0f);
	}
	
	@Override
	public PointF getMinimalFrameSize() {
		// The extra 4dp fits the largest two-step offset.
		return new PointF(getCardWidth() + DIPConvertor.dptopx(4), getCardHeight() + DIPConvertor.dptopx(4));
	}
	
	@Override
	public int getIndex(float x, float y) {
		// A dropped card always goes on the end, whatever the point.
		return cards.size();
	}

	@Override
	public CardView.Position getPositionOfOpenCard(CardView card) {
		Card c = card.getCard();
		int suitIndex = c.getSuit().ordinal();
		int rankIndex = c.getRank().ordinal();
		
		// Rows by suit and columns by rank, at least a quarter card apart. With top above bottom
		// RectF.height() is negative, so maxdy spreads rows until suit index 3 touches the frame
		// bottom, and maxdx brings rank index 12 to the right edge; e.g. frame width 400 and card
		// width 60 give dx 28.3 instead of 15.
		float dy = getCardHeight() / 4.0f;
		float dx = getCardWidth() / 4.0f;
		float maxdy = (-getFrame().height() - getCardHeight()) / 3.0f;
		float maxdx = (getFrame().width() - getCardWidth()) / 12.0f;
		dy = Math.max(maxdy, dy);
		dx = Math.max(maxdx, dx);
		
		float y = frame.top - suitIndex * dy - getCardHeight() / 2.0f;
		float x = frame.left + rankIndex * dx + getCardWidth() / 2.0f;
		
		return new CardView.Position(x, y, getCardWidth(), getCardHeight(), 0);
	}
	
}
