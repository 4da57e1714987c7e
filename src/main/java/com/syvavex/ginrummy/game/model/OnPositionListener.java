package com.syvavex.ginrummy.game.model;

/**
 * Changes of the card piles, fired by GameState
 */
public interface OnPositionListener {
	/**
	 * Both piles and both cards of a move are passed in one call.
	 */
	void onCardMoved(GameState.PileType from, GameState.PileType to, Card fromCard, Card toCard);

	void onPileCardReceived(Card card);

	void onFirstCardReceived(Card firstCard);

	void onNewRound();

	void onCenterCardsDiscard();

	void onMyCardsReceived();

	void onDealReceived();
}
