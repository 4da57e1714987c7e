/*
 * Gives the hall library the gin rummy versions of the game state and game screen. It builds a
 * GameState for a table and names GameActivity as the screen that plays it.
 */
package com.syvavex.ginrummy.game;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.BaseTable;
import com.syvavex.ginrummy.game.model.GameState;

/**
 * Game factory that creates gin rummy game states and screens.
 */
public class GameFactory extends AbstractGameFactory {

	@Override
	public BaseGameState createGameState(BaseTable table) {
		// Each call builds a new state from the given table.
		return new GameState(table);
	}

	@Override
	public Class<? extends BaseGameActivity> getGameActivityClass() {
		return GameActivity.class;
	}
}
