package com.syvavex.base.game.model;

/**
 * Delivers a new status message together with its text size in dip.
 */
public interface OnStatusMessageChangedListener {
	void onStatusMessageChanged(String message, float textSize);
}
