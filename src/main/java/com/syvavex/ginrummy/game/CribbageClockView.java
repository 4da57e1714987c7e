/*
 * Labels each player's clock with "dealer" or "pone", by comparing the player of that color with
 * the state's dealer by reference. SMALL screens get the abbreviations "D." and "P."; other sizes
 * read R.string.DEALER or R.string.PONE.
 */
package com.syvavex.ginrummy.game;

import android.content.Context;
import android.util.AttributeSet;

import com.syvavex.base.game.ClockView;
import com.syvavex.base.game.model.Color;
import com.syvavex.ginrummy.R;
import com.syvavex.ginrummy.game.model.GameState;

public class CribbageClockView extends ClockView {
	public CribbageClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public GameState getState() {
		return (GameState)super.getState();
	}
	
	@Override
	public CharSequence formatScore(Color color) {
		if (UIDimensions.screenSize == UIDimensions.ScreenSize.SMALL) {
			return getState().getPlayer(color) == getState().getDealer() ? "D." : "P.";
		} else {
			return getState().getPlayer(color) == getState().getDealer() ? this.getContext().getString(R.string.DEALER) : this.getContext().getString(R.string.PONE);
		}
	}
}
