package com.syvavex.base;

/**
 * Ticket (money) features of the hall: FULL shows them, ONLY_FREE hides them and offers free games only.
 */
public enum Mode {
	FULL, ONLY_FREE;

	private static volatile Mode currentMode = ONLY_FREE;

	public static Mode getCurrentMode() {
		return currentMode;
	}

	public static void setCurrentMode(Mode mode) {
		currentMode = mode;
	}

	/**
	 * Resets the mode before a login: free games only, until the login finds a money player.
	 */
	public static void refreshMode() {
		currentMode = ONLY_FREE;
	}
}
