/*
 * TextView that holds a PagerActivity.Challenge and shows a "challenge received" text built from
 * the game name and the issuer's name.
 */
package com.syvavex.base.authorization;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvavex.base.R;

public class ChallengeCell extends TextView {

    private PagerActivity.Challenge challenge;

    public ChallengeCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerActivity.Challenge getChallenge() {
        return challenge;
    }

    public void setChallenge(PagerActivity.Challenge challenge) {
        this.challenge = challenge;
        // Game name fills the first format slot and issuer name the second; passing null throws
        // here.
        this.setText(String.format(this.getContext().getString(R.string.pager_challenge_recieved), this.getContext().getString(R.string.game_name), challenge.getIssuerName()));
    }
}
