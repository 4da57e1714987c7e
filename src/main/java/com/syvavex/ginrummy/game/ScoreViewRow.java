/*
 * Holds the three text views of one score list row and fills them with a label and both players'
 * scores.
 */
package com.syvavex.ginrummy.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.ginrummy.R;

public class ScoreViewRow extends LinearLayout{
	
    private TextView infoView;
    
    private TextView fstPlayerScore;
    
    private TextView secPlayerScore;
    
    public ScoreViewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views are bound only after inflation, so setData works only once onFinishInflate has
        // run.
        infoView = (TextView)findViewById(R.id.handView);
        fstPlayerScore = (TextView)findViewById(R.id.fstPlayerScore);
        secPlayerScore = (TextView)findViewById(R.id.secPlayerScore);
    }


    public void setData(String info, int fstScore, int secScore) {
    	infoView.setText(info);
    	fstPlayerScore.setText(String.valueOf(fstScore));
    	secPlayerScore.setText(String.valueOf(secScore));
    }
}
