/*
 * Two player colors, each with a numeric code and a string resource for its title. Codes and
 * strings are parsed back into colors, and null is returned when the input is not recognized.
 */
package com.syvavex.base.game.model;

import com.syvavex.base.R;

public enum Color {
	// BLACK is also parsed from "R" / "RED"
	WHITE(0, R.string.white), BLACK(1, R.string.black);
	
	public final int value;
	public final int titleRes;
	
	private Color(int v, int res) {
		value = v;
		titleRes = res;
	}
	
	public static Color fromInt(int v) {
		if (v == 0) return WHITE;
		else if (v == 1) return BLACK;
		return null;
	}
	
	public static Color fromString(String v) {
		// Matching ignores case. "B" or "BLACK" return null, and a null argument throws.
		if (v.equalsIgnoreCase("W") || v.equalsIgnoreCase("WHITE")) return WHITE;
		if (v.equalsIgnoreCase("R") || v.equalsIgnoreCase("RED")) return BLACK;
		return null;
	}

	public Color reverse() {
		return this == WHITE? BLACK : WHITE;
	}
}
