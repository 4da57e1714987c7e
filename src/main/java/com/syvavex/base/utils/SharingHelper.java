/*
 * Builds a Sharing.SharingObject from a game state as an instance method, putting together the
 * same message text and store link as Sharing.createSharingObject.
 */
package com.syvavex.base.utils;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.Player;

import java.util.Locale;

public class SharingHelper {

    public Sharing.SharingObject createSharingObject(Player player, BaseGameState baseGameState) {
        String MessagePrefix = BaseApplication.getInstance().getString(R.string.share_won_game);
        String MessageSuffix = BaseApplication.getInstance().getString(R.string.game_name);
        String AndText = BaseApplication.getInstance().getString(R.string.share_won_game_vs);
        // The opponent is the player of the reversed own color, and the score lists the own score
        // first: own 3 and opponent 6 give "(3 - 6)".
        String opponentName = baseGameState.getPlayer(baseGameState.getMyColor().reverse()).getName();
        String score = String.format(Locale.US, "(%d - %d)", baseGameState.getScore(baseGameState.getMyColor()), baseGameState.getScore(baseGameState.getMyColor().reverse()));
        String message = MessagePrefix + MessageSuffix + AndText + opponentName + score;
        String url = "http://play.google.com/store/apps/details?id=" + BaseApplication.getInstance().getPackageName();
        return new Sharing.SharingObject(message, url);
    }

}
