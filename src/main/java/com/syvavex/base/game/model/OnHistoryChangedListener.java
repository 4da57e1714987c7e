package com.syvavex.base.game.model;

/**
 * A single callback fired when the move history changes.
 */
public interface OnHistoryChangedListener {
	
	void onHistoryChanged();

}
