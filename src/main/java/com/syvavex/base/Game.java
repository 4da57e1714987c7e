package com.syvavex.base;

/**
 * Class-singleton to store some information about current instance of game.
 */
public abstract class Game {

	private static Game instance = null;

	/**
     * Returns instance of game.
     */
	public static Game getInstance() {
		synchronized (Game.class) {
			if (instance == null) {
				try {
					// Built once by reflection from getGameClass, so that class needs an
					// accessible no-argument constructor. Any failure becomes a RuntimeException.
					instance = BaseApplication.getInstance().getGameClass().newInstance();
				} catch (Exception e) {
					throw new RuntimeException("Cannot create game class", e);
				}
			}
			return instance;
		}
	}

	/**
     * Returns current game identifier.
     */
	public abstract int getGameId();

	/**
     * Returns application identifier of the game.
     */
	public abstract String getAppIdentifier();
}
