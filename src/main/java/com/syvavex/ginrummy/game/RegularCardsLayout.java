/*
 * Lays out a hand of cards in one horizontal row, centered vertically in the y-up frame. Cards are
 * spaced up to four fifths of a card width apart and squeezed closer when the frame is too narrow.
 * An optional crib card can be pinned to the left edge with a 4 dp gap, and the remaining cards
 * are laid out in the space to its right. getIndex maps an x coordinate to an insertion slot using
 * the same positions. getPositionOfOpenCard places cards in a grid with one row per suit and one
 * column per rank.
 */
package com.syvavex.ginrummy.game;

import android.graphics.PointF;

import com.syvavex.ginrummy.game.model.Card;
import com.zenberel.utils.DIPConvertor;

/**
 * Класс разметки колоды обычным образом, как она бы была выложена на столе реальными картами
 * @category Пасьянсы
 */
public class RegularCardsLayout extends CardsLayout{
	
	protected RegularCardsLayout(float scale) {
		
		super(scale);
	}
	/**
	 * Получение максимально допустимой дистанции между картами
	 */
	private float getMaxDistanceBetweenCards(){
		return super.getCardWidth() * 4 / 5;
	}

	/**
	 * Example without a crib: card width 100 and frame width 500. With 5 cards, the span is
	 * min(500, 100 + 4×80) = 420, the left offset is 40 and the step is 80. With 8 cards, the span
	 * is capped at 500 and the step is 400/7 ≈ 57.1. Math.max(1, …) avoids dividing by zero for a
	 * single card.
	 */
	public CardView.Position getPosition(int index) {
		int n = cards.size();
		
		// если первый элемент - это конкретно картинка с надписью "crib" - значит, кладем её слева и в единственном числе
		if(firstCardIsCrib) {
			if(index == 0) {
				float offsetTop = (frame.top - frame.bottom - this.getCardHeight()) / 2;
				return new CardView.Position(frame.left + super.getCardWidth() / 2,
						frame.top - this.getCardHeight() / 2 - offsetTop, 
									super.getCardWidth(), 
									this.getCardHeight(), 0);
			} else {
				// The crib occupies one card width plus 4 dp. The other n − 1 cards share the rest
				// with n − 2 gaps, and they are indexed from 1, so index − 1 is their slot.
				float reserved = super.getCardWidth() + 
								 DIPConvertor.dptopx(4);
				float horizontalSpanWidth = Math.round(frame.width() - reserved);
				float cribsHorizontalSpan = Math.min(horizontalSpanWidth, super.getCardWidth() + (n - 2) * this.getMaxDistanceBetweenCards());
				
				// Clamped at zero so the row never starts to the left of the reserved crib area.
				float offsetLeft = Math.max(0, (Math.round(frame.width() - reserved) - cribsHorizontalSpan) / 2);
				
				float appropriateXSpan = Math.min(this.getMaxDistanceBetweenCards(), (cribsHorizontalSpan - super.getCardWidth()) / Math.max(1, n - 2));
				
				float offsetTop = (frame.top - frame.bottom - this.getCardHeight()) / 2;
				
				float middleX = frame.left + reserved + offsetLeft + super.getCardWidth() / 2 + (index - 1) * appropriateXSpan;
				
				return new CardView.Position(middleX, frame.top - this.getCardHeight() / 2 - offsetTop, 
						super.getCardWidth(), 
						this.getCardHeight(), 0);
			}
		} else {
			float horizontalSpanWidth = Math.round(frame.width());
			float cribsHorizontalSpan = Math.min(horizontalSpanWidth, super.getCardWidth() + (n - 1) * this.getMaxDistanceBetweenCards());
			
			float offsetLeft = (Math.round(frame.width()) - cribsHorizontalSpan) / 2;
			
			float appropriateXSpan = Math.min(this.getMaxDistanceBetweenCards(), (cribsHorizontalSpan - super.getCardWidth()) / Math.max(1, n - 1));
			
			float offsetTop = (frame.top - frame.bottom - this.getCardHeight()) / 2;
			
			float middleX = frame.left + offsetLeft + index * appropriateXSpan + super.getCardWidth() / 2;
			
			return new CardView.Position(middleX, frame.top - this.getCardHeight() / 2 - offsetTop, 
					super.getCardWidth(), 
					this.getCardHeight(), 0);
		}


	}

	@Override
	public CardView.Position getPosition(CardView card){
		int index = cards.indexOf(card);
		
		if(index == -1) {
			// Only cards already in this layout can be positioned. Any other card fails with the
			// card and list contents in the message.
			throw new IllegalArgumentException(card.getCard().toString() + " not found in " + cards.toString());
		}
		
		return this.getPosition(index);
	}

	@Override
	public PointF getMinimalFrameSize() {
		// Two card widths by one card height.
		return new PointF(super.getCardWidth() * 2, this.getCardHeight());
	}
	
	private boolean firstCardIsCrib;

	public boolean isFirstCardCrib() {
		return firstCardIsCrib;
	}
	public void setFirstCardIsCrib(boolean firstCardIsCrib) {
		this.firstCardIsCrib = firstCardIsCrib;
	}
	
	
	@Override
	public int getIndex(float x, float y) {
		int n = cards.size();

		// первая справа карта, левый край которой левее x, задает место вставки
		for (int i = n - 1; i >= 0; i--) {
			// Scans from the rightmost card, so a point past card i's left edge inserts after it.
			// With cards present the result is between 1 and n. If x lies left of every card, the
			// loop ends and n is returned.
			float corner = getPosition(i).getBottomLeftCorner().x;
			if (corner < x)
				return i + 1;
		}
		return n;
	}

	
	@Override
	public CardView.Position getPositionOfOpenCard(CardView card) {
		
		Card specific_card = card.getCard();
		
		// The suit ordinal selects the row, counted downward from the frame top. The rank ordinal
		// selects the column, giving 13 columns and 12 gaps.
		int row = specific_card.getSuit().ordinal();
		int column = specific_card.getRank().ordinal();
		
		// считаем, что на экране влезут все 13 карт, раскладываемые дропперами
		float minOffsetTop = this.getCardHeight() / 4;
		float minOffsetLeft = this.getCardWidth() /  4;
		
		float offsetTop = this.getCardHeight() * 4 / 5;
		float offsetLeft = this.getMaxDistanceBetweenCards();

		
		// Уменьшаем смещения при изменении размеров фрейма (при этом "положительность" смещения не должна снижаться, чтобы сохранялся корректный порядок
		offsetTop = Math.min(offsetTop, Math.max((-this.getFrame().height() - this.getCardHeight()) / 3, minOffsetTop));
		// The column step is at least a quarter of a card width and at most the normal spacing.
		// For example, a frame width of 1000 and a card width of 100 give min(80, max(900/12 = 75,
		// 25)) = 75, so the 13 columns fill exactly 100 + 12×75 = 1000.
		offsetLeft = Math.min(offsetLeft, Math.max((this.getFrame().width() - this.getCardWidth()) / 12, minOffsetLeft));
		
		float middleY = frame.top - row * offsetTop - this.getCardHeight() / 2;
		
		float horizontalSpan = Math.min(Math.round(frame.width()), super.getCardWidth() + 12 * offsetLeft);
		// Splits any space the grid leaves unused evenly on both sides, which centers the grid
		// horizontally.
		float additionalLeft = (Math.round(frame.width()) - horizontalSpan) / 2;

		float middleX = frame.left + column * offsetLeft + 
				this.getCardWidth() / 2 + additionalLeft;

		
		return new CardView.Position(middleX, middleY, 
				this.getCardWidth(),
				this.getCardHeight(), 0);
	}

}
