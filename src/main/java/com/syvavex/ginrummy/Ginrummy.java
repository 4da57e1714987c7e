package com.syvavex.ginrummy;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;

/**
 * Gin rummy game: game id 3 in the hall.
 */
public class Ginrummy extends Game {

	/**
	 * Gin rummy variants, by the table option minPoints: straight gin, Oklahoma, knock with up to 10 points.
	 */
	public enum GameType {
		GIN(R.string.game_type_gin_short),
		OKL(R.string.game_type_okl_short),
		MAX(R.string.game_type_max_short);

		public final int titleResShort;

		private GameType(int titleResShort) {
			this.titleResShort = titleResShort;
		}
	}

	@Override
	public int getGameId() {
		// Sent as gameid, for example by TournamentsListActivity when it asks for tourneys.
		return 3;
	}

	@Override
	public String getAppIdentifier() {
		// The application package name is this game's identifier.
		return BaseApplication.getInstance().getPackageName();
	}
}
