/*
 * Keeps the discarded model cards and lays them out as an overlapping row centred in the frame,
 * then hands every card to CardPainter and renders the batch. Each card sits against the frame's
 * top or bottom edge depending on its tag.
 */
package com.syvavex.ginrummy.game;

import android.graphics.RectF;

import com.syvavex.ginrummy.game.model.Card;
import com.syvavex.ginrummy.game.model.Side;
import com.zenberel.utils.DIPConvertor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class DiscardsView {
	/**
	 * setCards copies the incoming list and getCards returns a read-only view, so outside code can
	 * only add or remove cards through addCard and removeLast.
	 */
	private List<Card> cards = new ArrayList<Card>();
	private RectF frame;
		
	public List<Card> getCards() {
		return Collections.unmodifiableList(cards);
	}

	public void setCards(List<Card> cards) {
		this.cards = new ArrayList<Card>(cards);
	}

	public void addCard(Card card) {
		cards.add(card);
	}
	
	private RectF getFrameForCard(int index, CardPainter painter) {
		Card card = cards.get(index);
		int count = cards.size();
		// fixed small card size in dp
		int cardWidth = DIPConvertor.dptopx(20);
		int cardHeight = DIPConvertor.dptopx(25);

		// Cards overlap by a quarter width, and the row shrinks to fit the frame. With cardWidth
		// 20 and 5 cards, step is 15 and the natural width is 80. In a 60-wide frame, width is 60,
		// offset 0 and stepX min(15, 40/4) = 10. In a 200-wide frame, offset is 60 and stepX stays
		// 15.
		float step = cardWidth * 3 / 4.0f;
		float width = Math.min(Math.round(getFrame().width()), (count - 1) * step + cardWidth);
		float offset = (Math.round(getFrame().width()) - width) / 2;
		
		// Math.max(1, ...) keeps a single card from dividing by zero; its index 0 ignores stepX
		// anyway.
		float stepX = Math.min(step, (width - cardWidth) / Math.max(1, cards.size() - 1));
		RectF result = new RectF();
		result.left = getFrame().left + offset + stepX * index;
		result.right = getFrame().left + offset + stepX * index + cardWidth;
		// A null or RED tag places the card in the band from frame.top - cardHeight to frame.top.
		// Any other tag places it from frame.bottom to frame.bottom + cardHeight.
		if (card.getTag() == null || card.getTag() == Side.RED) {
			result.top = getFrame().top - cardHeight;
			result.bottom = getFrame().top;
		} else {
			result.top = getFrame().bottom;
			result.bottom = getFrame().bottom + cardHeight;			
		}
		return result;
	}
	
	private RectF getFrameForBigCard(int index, CardPainter painter) {
		Card card = cards.get(index);
		int count = cards.size();
		// This uses the same arithmetic as getFrameForCard, but sizes each card from the painter
		// texture's image dimensions, read as dp.
		int cardWidth = DIPConvertor.dptopx(painter.getTexture().cardImageWidth);
		int cardHeight = DIPConvertor.dptopx(painter.getTexture().cardImageHeight);

		float step = cardWidth * 3 / 4.0f;
		float width = Math.min(Math.round(getFrame().width()), (count - 1) * step + cardWidth);
		float offset = (Math.round(getFrame().width()) - width) / 2;
		
		float stepX = Math.min(step, (width - cardWidth) / Math.max(1, cards.size() - 1));
		RectF result = new RectF();
		result.left = getFrame().left + offset + stepX * index;
		result.right = getFrame().left + offset + stepX * index + cardWidth;
		if (card.getTag() == null || card.getTag() == Side.RED) {
			result.top = getFrame().top - cardHeight;
			result.bottom = getFrame().top;
		} else {
			result.top = getFrame().bottom;
			result.bottom = getFrame().bottom + cardHeight;			
		}
		return result;
	}

	public void renderSmall(GL10 gl, CardPainter painter) {
		for (int i=0;i<cards.size();i++) {
			painter.addSmallCard(cards.get(i), getFrameForCard(i, painter));
		}
		painter.renderCards(gl);
	}

	public void renderBig(GL10 gl, CardPainter painter) {
		for (int i=0;i<cards.size();i++) {
			painter.addSmallCard(cards.get(i), getFrameForBigCard(i, painter));
		}
		painter.renderCards(gl);
	}

	
	public RectF getFrame() {
		return frame;
	}

	public void setFrame(RectF frame) {
		this.frame = frame;
	}

	public void removeLast() {
		// On an empty list, ArrayList throws IndexOutOfBoundsException.
		cards.remove(cards.size() - 1);
	}
}
