package com.syvavex.ginrummy.game.model;

/**
 * Colour of a player; a card's tag tells who moved it
 */
public enum Side {
	/**
	 * Only two colours exist; every card tag is one of them.
	 */
	RED, BLACK
}
