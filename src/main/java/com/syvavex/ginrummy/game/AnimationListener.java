package com.syvavex.ginrummy.game;

/**
 * Told when a sprite or a card view has reached the end of its move
 */
public interface AnimationListener {
	/**
	 * Gets no argument, so the listener is not told which sprite or card finished.
	 */
	void onAnimationEnd();
}
