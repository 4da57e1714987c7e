/*
 * One row of the player table that shows a single Player, or an all-players entry when the item is
 * null. onFinishInflate finds the child views, so setItem must only be called after inflation.
 * Each setItem call rewrites every label and hides the more-info icon; the caller can fetch that
 * icon through getMoreInfoIcon to show it again.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.Player;

public class PlayerTableRow extends LinearLayout {

    TextView playerNameLabel;
    TextView playerRateLabel;
    TextView playerStatusLabel;
    TextView playerTableIdLabel;
    ImageView playerAvatar;
    ImageView moreInfo;
    Player item = null;
    /**
     * Set only by the two-argument constructor; 0x00ffffff has zero alpha, so it is fully
     * transparent.
     */
    int backgroundColor;

    public PlayerTableRow(Context context) {
        super(context, null);
    }

    public PlayerTableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundColor = 0x00ffffff;
    }

    public Player getItem() {
        return item;
    }

    /**
     * The item is stored before the views are filled, so getItem returns null for the all-players
     * row.
     */
    public void setItem(Player playerRow) {
        item = playerRow;
        if (playerRow != null) {
            playerNameLabel.setText(playerRow.getMoneyUsername());
            // Money players get opaque blue (0xff0000ff) and all others opaque black.
            if (playerRow.isMoneyPlayer())
                playerNameLabel.setTextColor(0xff0000ff);
            else
                playerNameLabel.setTextColor(0xff000000);
            playerRateLabel.setText(Integer.toString(playerRow.getRating()));
            playerStatusLabel.setText(playerRow.getStatus());
            // The table column is left empty for a player who is not at a table.
            if (playerRow.getTable() != null)
                playerTableIdLabel.setText(playerRow.getTable().getTableNumber());
            else
                playerTableIdLabel.setText("");
            playerAvatar.setImageBitmap(playerRow.getAvatar(Player.AvatarSize.SMALL));
            playerAvatar.setVisibility(View.VISIBLE);
        } else {
            playerNameLabel.setText(R.string.char_everyone2);
            playerRateLabel.setText("---");
            playerStatusLabel.setText("---");
            playerTableIdLabel.setText("");
            playerAvatar.setVisibility(View.INVISIBLE);
        }
        // Hidden on every call, including the null branch, so a recycled row never keeps an icon
        // shown for its previous item.
        moreInfo.setVisibility(View.GONE);
    }

    public ImageView getMoreInfoIcon() {
        return moreInfo;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        playerNameLabel = (TextView) findViewById(R.id.player_name);
        playerRateLabel = (TextView) findViewById(R.id.player_rate);
        playerStatusLabel = (TextView) findViewById(R.id.player_status);
        playerTableIdLabel = (TextView) findViewById(R.id.player_table_id);
        playerAvatar = (ImageView) findViewById(R.id.player_avatar);
        moreInfo = (ImageView) findViewById(R.id.moreInfoIcon);
    }
    
 
}
