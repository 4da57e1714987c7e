package com.syvavex.base.game.model;

/**
 * Callbacks for game, round, turn, score and connection events.
 */
public interface OnGameStateChangedListener {
	
	void onScoreChanged();
	void onGameFinished();
	void onRoundStarted();
	void onTurnChanged(Color color);
	void onRoundFinished();
	void onGameStarted();
	void onPhaseChanged();
	void onReject();
	void onOpponentLostConnection();
	void onOpponentReconnected();
	void onConnectionProblemsStart();
	void onConnectionProblemsEnd();
}
