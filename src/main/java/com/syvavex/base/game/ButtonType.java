/*
 * Finds which button label is embedded in a message and strips that label out. Each constant
 * compiles the regex "(.+)LABEL(.*)", so at least one character must come before the label.
 */
package com.syvavex.base.game;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Declaration order matters: buttonTypeForMessage() returns the first matching type.
public enum ButtonType {
	UNDO("UNDO", R.string.BTN_UNDO),
	START("START", R.string.BTN_START),
	NEWGAME("NEW GAME", R.string.BTN_NEWGAME),
	CONTINUE("CONTINUE", R.string.BTN_CONTINUE),
	SHOW("SELECT", R.string.BTN_SELECT),
	CONFIRM("CONFIRM", R.string.BTN_CONFIRM),
	SCORE("SCORE", R.string.BTN_SCORE),
	PASS("PASS", R.string.BTN_PASS),
	KNOCK("KNOCK", R.string.BTN_KNOCK),
    CANCEL("CANCEL", R.string.BTN_CANCEL),
	
	INVITE("INVITE", R.string.BTN_INVITE);
	
	/**
	 * Label as it appears in messages, for example "NEW GAME", unlike Enum.name(), which gives
	 * NEWGAME.
	 */
	public final String name;
	public final Pattern pattern;
	public final String text;
	
	private ButtonType(String tname, int textId){
		name = tname;
		pattern = Pattern.compile(String.format("(.+)%s(.*)", tname)); 
		// Resolved when the enum first loads, so the application instance must exist by then.
		text = BaseApplication.getInstance().getString(textId);
	}
	
	public static ButtonType buttonTypeForMessage(CharSequence m){
		for (int i = 0; i < values().length; i++){
			if (values()[i].pattern.matcher(m).find()){	
				return values()[i];
			}
		}
		return null;
	}
	
	public CharSequence messageWithoutButton(CharSequence m){
		Matcher matcher = this.pattern.matcher(m);
		// Greedy (.+) takes the last occurrence. "Press START now" gives groups "Press " and "
		// now", so the result is "Press  now", while a message beginning with START does not
		// match.
		if (matcher.find()){
			return matcher.group(1)+matcher.group(2);
		}
		else {
			return m;
		}
	}
	
}
