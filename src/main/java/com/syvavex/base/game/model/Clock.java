/*
 * The clock holds one seconds counter per color, both starting at timePerMove. As a Runnable it is
 * reposted on the main-thread Handler every 1000 ms, and each run ticks only the active color.
 * When a counter reaches zero, run does two things. On the transition to zero it calls
 * onMyTimeExpired, but only if that is this player's color. While the counter stays at zero it
 * asks urgePlayer to send CHECK_TIME about the opponent. startClock, stopClock and every tick
 * notify the registered OnClockListener objects.
 */
package com.syvavex.base.game.model;

import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.zenberel.utils.Log;

import java.util.LinkedList;
import java.util.List;

/* Counts down the remaining move time of each color once per second
 * on the main thread and notifies its listeners.
 */
public class Clock implements Runnable {
	
	/**
	 * The minimum gap in milliseconds between CHECK_TIME sends. lastUrge starts at 0, so the first
	 * urge is sent at once.
	 */
	private static final long URGE_DELAY = 4000l; 

	/**
	 * The counters are never below zero after a tick or setTime, because both clamp.
	 */
	private int whiteSeconds;
	private int redSeconds;
	
	private int timePerMove;
	
	private Color activeColor;
	
	private Handler mainThreadHandler;
	private List<OnClockListener> listeners;
	
	private BaseGameState gameState;

	private long lastUrge;
	
	Clock(BaseGameState gameState, int timePerMove) {
		mainThreadHandler = new Handler(Looper.getMainLooper());
		listeners = new LinkedList<OnClockListener>();
		this.gameState = gameState;
		this.timePerMove = timePerMove;
		whiteSeconds = timePerMove;
		redSeconds = timePerMove;
	}
	
	public void stopClock() {
		activeColor = null;
		mainThreadHandler.removeCallbacks(this);
		for (OnClockListener listener : listeners) listener.onClockStopped();
	}
	
	/**
	 * removeCallbacks before postDelayed keeps exactly one pending tick. Without it, repeated
	 * starts would make the clock count faster. Only the newly active color is reset; the other
	 * keeps its time.
	 */
	public void startClock(Color activeColor, boolean resetTime) {
		if (activeColor == null) {
			stopClock();
			return;
		}
		this.activeColor = activeColor;
		if (resetTime) {
			if (this.activeColor == Color.WHITE) {
				whiteSeconds = timePerMove;
			} else {
				redSeconds = timePerMove;
			}
		}
		mainThreadHandler.removeCallbacks(this);
		mainThreadHandler.postDelayed(this, 1000l);
		for (OnClockListener listener : listeners) listener.onClockActivated(this.activeColor);
	}
	
	/* Use this method to set the clock of a color to a specific value
	 */
	public void setTime(Color clock, int seconds) {
		Log.d("set time " + seconds + " for color " + clock);
		if (clock == null) throw new NullPointerException();
		// Negative values clamp to zero; for example, -5 stores 0.
		if (clock == Color.WHITE) whiteSeconds = Math.max(0, seconds);
		else redSeconds = Math.max(0, seconds);
	}
	
	public int getRemainingTime(Color clock) {
		// Any color other than WHITE, including null, reads the red counter.
		if (clock == Color.WHITE) return whiteSeconds;
		else return redSeconds;
	}
	
	public int getElapsedTime(Color clock) {
		// For example, with timePerMove 30 and 12 seconds left, this returns 18.
		return timePerMove - getRemainingTime(clock);
	}
	
	public Color getActiveClock() {
		return activeColor;
	}
	
	public void addOnClockListener(OnClockListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}
	
	public void removeOnClockListener(OnClockListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Sends only when the game is in progress, this player is seated, and the clock at zero
	 * belongs to the opponent. The throttle then limits sends to one per URGE_DELAY.
	 */
	private void urgePlayer(Color color) {
		if (!gameState.shouldUrgeOtherPlayer()) return;
		TCPClient tcp = TCPClientHolder.getTCPClient(gameState.currentTcpConnection);
		DataProvider dataProvider = tcp.getDataProvider();
		Player currentPlayer = dataProvider.getCurrentPlayer();
		BaseTable currentTable = dataProvider.getMyTable();
		if (currentPlayer == null || currentTable == null) return; 
		if (currentTable.getGameState().isGameInProgress() && currentPlayer.isPlaying(currentTable)) {
			if (currentTable.getGameState().getMyColor() == color) {
				// this is my clock
				return;
			} else {
				if (lastUrge + URGE_DELAY < System.currentTimeMillis()) {
					Log.d("Sending check time");
					tcp.sendPlay(TCPClient.PlayCommand.CHECK_TIME, currentPlayer.getPid(), currentTable.getTid());
					lastUrge = System.currentTimeMillis();
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Reposts itself before notifying listeners, so the tick keeps running until stopClock or
	 * startClock removes it.
	 */
	@Override
	public void run() {
		if (activeColor == Color.WHITE) {
			int prev = whiteSeconds;
			whiteSeconds--;
			if (whiteSeconds <= 0) {
				whiteSeconds = 0;
				urgePlayer(Color.WHITE);
			}
			// Comparing with prev means expiry fires once: going from 1 to 0 triggers it, while a
			// later tick from 0, which clamps back to 0, does not.
			if (whiteSeconds == 0 && prev > 0) {  //hack to send the signal only on transition to zero
				DataProvider dataProvider = TCPClientHolder.getTCPClient(gameState.currentTcpConnection).getDataProvider();
				Player currentPlayer = dataProvider.getCurrentPlayer();
				BaseTable currentTable = dataProvider.getMyTable();
				if (currentPlayer != null && currentTable != null
						&& currentTable.getGameState().isGameInProgress() && currentPlayer.isPlaying(currentTable)) {
					if (currentTable.getGameState().getMyColor() == Color.WHITE) {
						gameState.onMyTimeExpired();
					}
				}
			}
		}
		// BLACK drives the counter named red, matching how Color parses "R" as BLACK.
		if (activeColor == Color.BLACK) {
			int prev = redSeconds;
			redSeconds--;
			if (redSeconds <= 0) {
				redSeconds = 0;
				urgePlayer(Color.BLACK);
			}
			if (redSeconds == 0 && prev > 0) { //hack to send the signal only on transition to zero
				DataProvider dataProvider = TCPClientHolder.getTCPClient(gameState.currentTcpConnection).getDataProvider();
				Player currentPlayer = dataProvider.getCurrentPlayer();
				BaseTable currentTable = dataProvider.getMyTable();
				if (currentPlayer != null && currentTable != null
						&& currentTable.getGameState().isGameInProgress() && currentPlayer.isPlaying(currentTable)) {
					if (currentTable.getGameState().getMyColor() == Color.BLACK) {
						gameState.onMyTimeExpired();
					}
				}
			}
		}
		mainThreadHandler.postDelayed(this, 1000l);
		for (OnClockListener listener : listeners) listener.onClockTick(activeColor);
	}

}
