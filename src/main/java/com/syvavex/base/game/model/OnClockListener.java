/*
 * Callbacks from Clock for start, each one-second tick and stop.
 */
package com.syvavex.base.game.model;

public interface OnClockListener {

	void onClockActivated(Color activeClock);
	void onClockTick(Color activeClock);
	void onClockStopped();

}
