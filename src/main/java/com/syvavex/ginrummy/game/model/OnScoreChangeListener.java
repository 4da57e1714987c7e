/*
 * Callback fired with the winning side when score counting completes.
 */
package com.syvavex.ginrummy.game.model;

public interface OnScoreChangeListener {
	void onScoreCountingComplete(Side winner);
}
