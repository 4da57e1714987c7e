package com.syvavex.base;

/**
 * Ticket (money) features of the hall: FULL shows them, ONLY_FREE hides them and offers free games only.
 */
public enum Mode {
	FULL, ONLY_FREE;

	/**
	 * Volatile so a mode set on one thread is seen by readers on other threads. Starts as FULL.
	 */
	private static volatile Mode currentMode = FULL;

	public static Mode getCurrentMode() {
		return currentMode;
	}

	public static void setCurrentMode(Mode mode) {
		currentMode = mode;
	}

	/**
	 * Resets the mode before a login: the hall offers its ticket features to every player (a free player is offered
	 * tickets after a free win); nothing in this client restricts a player to free games, and a money player stays FULL.
	 */
	public static void refreshMode() {
		currentMode = FULL;
	}
}
