/*
 * Shows one table of the main hall as a row: the table number, two seats (black and white) each
 * with name, rating and small avatar, the match and ticket texts, and a Play button for each empty
 * seat. The views are looked up once in onFinishInflate, so setRowItem and the click handlers work
 * only on a row inflated from layout. Because the adapter reuses rows, setRowItem first resets
 * visibility, size and colour, then applies the given table's state, and refresh shows or hides
 * the ticket text by mode. The click handlers read the item field when clicked, so they act on
 * whichever table was set last.
 */
package com.syvavex.base.mainhall;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.highscore.LadderInfoActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.zenberel.utils.Log;

/**
 * This class represents one row in MainHallListView. It consists of some labels
 * and 'Play' buttons.
 */
public class MainHallRow extends LinearLayout {

    /**
     * Set by setRowItem; the listeners built in onFinishInflate read this field when clicked
     * rather than holding a table of their own.
     */
    BaseTable item = null;
    TextView tableIdLabel;
    TextView blackNameLabel;
    TextView whiteNameLabel;
    TextView blackRateLabel;
    TextView whiteRateLabel;
    FrameLayout whiteFrame;
    FrameLayout blackFrame;
    TextView matchLabel;
    TextView ticketsLabel;
    Button whitePlayButton;
    Button blackPlayButton;

    public MainHallRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseTable getRowItem() {
        return item;
    }

    /**
     * Method to set item in this row. It sets in all labels information about
     * table.
     * 
     * @param item
     */
    public void setRowItem(BaseTable item) {
        this.item = item;
        // With a null item nothing is reset, so the labels keep the text of the table shown
        // before.
        if (this.item == null) {
            return;
        }
        this.tableIdLabel.setText(this.item.getTableNumber());
        this.blackNameLabel.setText(this.item.getBlackPlayerName());
        this.whiteNameLabel.setText(this.item.getWhitePlayerName());
        this.blackRateLabel.setText(this.item.getBlackPlayerRating());
        this.whiteRateLabel.setText(this.item.getWhitePlayerRating());
        this.matchLabel.setText(this.item.getMatchString());
        this.ticketsLabel.setText(this.item.getTicketString());
        Bitmap player1Image = null;
        Bitmap player2Image = null;
        // These defaults are reapplied because a reused row keeps the state of the table it showed
        // before; for example, a Play button shown for an empty seat would otherwise stay visible.
        whitePlayButton.setVisibility(View.GONE);
        blackPlayButton.setVisibility(View.GONE);
        blackNameLabel.setVisibility(View.VISIBLE);
        whiteNameLabel.setVisibility(View.VISIBLE);
        blackRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        blackRateLabel.setTextColor(Color.BLACK);
        whiteRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        whiteRateLabel.setTextColor(Color.BLACK);

        // The name colour is set only when the seat is taken; for an empty seat the name label is
        // hidden further down.
        if (this.item.getBlackPlayer() != null) {
            player1Image = this.item.getBlackPlayer().getAvatar(Player.AvatarSize.SMALL);
            if (this.item.getBlackPlayer().isMoneyPlayer()) {
                blackNameLabel.setTextColor(Color.BLUE);
            } else {
                blackNameLabel.setTextColor(Color.BLACK);
            }
        }
        // The drawable is cleared when there is no avatar, so a reused row does not keep the
        // avatar of a previous player.
        if (player1Image == null) {
            blackNameLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            BitmapDrawable bd1 = new BitmapDrawable(getResources(), player1Image);
            blackNameLabel.setCompoundDrawablesWithIntrinsicBounds(bd1, null, null, null);
        }

        if (this.item.getWhitePlayer() != null) {
            player2Image = this.item.getWhitePlayer().getAvatar(Player.AvatarSize.SMALL);
            if (this.item.getWhitePlayer().isMoneyPlayer()) {
                whiteNameLabel.setTextColor(Color.BLUE);
            } else {
                whiteNameLabel.setTextColor(Color.BLACK);
            }
        }
        if (player2Image == null) {
            whiteNameLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            BitmapDrawable bd2 = new BitmapDrawable(getResources(), player2Image);
            whiteNameLabel.setCompoundDrawablesWithIntrinsicBounds(bd2, null, null, null);
        }

        // For an empty black seat the Play button replaces the name, and in a ladder game the
        // rating label shows the ladder string in smaller green text instead.
        if (this.item.getBlackPlayer() == null) {
            blackPlayButton.setVisibility(View.VISIBLE);
            blackNameLabel.setVisibility(View.GONE);
            if (this.item.isLadderGame()) {
                blackRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
                blackRateLabel.setText(R.string.MB_LADDER);
                blackRateLabel.setTextColor(0xff00a000);
            }
        } else {
            blackPlayButton.setVisibility(View.GONE);
            blackNameLabel.setVisibility(View.VISIBLE);
            blackRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
            blackRateLabel.setTextColor(Color.BLACK);
        }

        // Same rules as the black seat, applied to the white seat.
        if (this.item.getWhitePlayer() == null) {
            whitePlayButton.setVisibility(View.VISIBLE);
            whiteNameLabel.setVisibility(View.GONE);
            if (this.item.isLadderGame()) {
                whiteRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
                whiteRateLabel.setText(R.string.MB_LADDER);
                whiteRateLabel.setTextColor(0xff00a000);
            }
        } else {
            whitePlayButton.setVisibility(View.GONE);
            whiteNameLabel.setVisibility(View.VISIBLE);
            whiteRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
            whiteRateLabel.setTextColor(Color.BLACK);
        }

        // This check comes after the seat checks and overrides them, so an invite-only table never
        // shows a Play button even when a seat is empty.
        if (this.item.getOpt().inviteOnly) {
            blackPlayButton.setVisibility(View.GONE);
            whitePlayButton.setVisibility(View.GONE);
        }
    }

    public Button getBlackPlayButton() {
        return blackPlayButton;
    }

    public Button getWhitePlayButton() {
        return whitePlayButton;
    }

    public TextView getBlackNameLabel() {
        return blackNameLabel;
    }

    public TextView getWhiteNameLabel() {
        return whiteNameLabel;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tableIdLabel = (TextView)findViewById(R.id.table_id);
        blackNameLabel = (TextView)findViewById(R.id.black_name);
        whiteNameLabel = (TextView)findViewById(R.id.white_name);
        blackRateLabel = (TextView)findViewById(R.id.black_rate);
        whiteRateLabel = (TextView)findViewById(R.id.white_rate);
        matchLabel = (TextView)findViewById(R.id.row_match);
        ticketsLabel = (TextView)findViewById(R.id.row_tickets);
        whitePlayButton = (Button)findViewById(R.id.whitePlayButton);
        blackPlayButton = (Button)findViewById(R.id.blackPlayButton);

        whiteFrame = (FrameLayout)findViewById(R.id.whiteFrame);
        blackFrame = (FrameLayout)findViewById(R.id.blackFrame);

        // Both Play buttons share this listener; the clicked seat is not passed on, and joinTable
        // gets only the table id and PLAY mode.
        OnClickListener onClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks are ignored while the connection of this table has no current player.
                if (TCPClientHolder.getTCPClient(item.getTcpConnection()).getDataProvider().getCurrentPlayer() == null) {
                    return;
                }

                Log.d(this.getClass().getSimpleName(), "call joinTable from MainHallActivity, second item click");
                TCPClientHolder.getTCPClient(item.getTcpConnection()).getDataProvider()
                        .joinTable(getContext(), item.getTid(), TCPClient.JoinMode.PLAY, false);
            }
        };

        blackPlayButton.setOnClickListener(onClickListener);
        whitePlayButton.setOnClickListener(onClickListener);

        // Buttons inside a list row are made non-focusable so that the row itself can still take
        // list item clicks.
        whitePlayButton.setFocusable(false);
        blackPlayButton.setFocusable(false);

        blackNameLabel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty seat has no player to show, so the click does nothing.
                if (item.getBlackPlayer() == null) {
                    return;
                }

                // open player info screen
                Intent playerInfoIntent = new Intent(getContext(), ChatPlayerInfoActivity.class);
                // The player info screen gets the seated player's pid under the key
                // "PLAYER_EXTRA".
                playerInfoIntent.putExtra("PLAYER_EXTRA", item.getBlackPlayer().getPid());
                getContext().startActivity(playerInfoIntent);
            }
        });

        whiteNameLabel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (item.getWhitePlayer() == null) {
                    return;
                }

                Intent playerInfoIntent = new Intent(getContext(), ChatPlayerInfoActivity.class);
                playerInfoIntent.putExtra("PLAYER_EXTRA", item.getWhitePlayer().getPid());
                getContext().startActivity(playerInfoIntent);
            }
        });

        OnClickListener lRateClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only in ladder games does either rating label open ladder info, for the white
                // player, or for the black player when the white seat is empty; with both seats
                // empty nothing opens.
                if (item.isLadderGame()) {
                    Player otherPlayer = item.getWhitePlayer();
                    if (otherPlayer == null)
                        otherPlayer = item.getBlackPlayer();
                    if (otherPlayer != null) {
                        Intent ladderInfoIntent = new Intent(getContext(), LadderInfoActivity.class);
                        // The pid is passed as a string, not as a number.
                        ladderInfoIntent.putExtra("intent_param_other_player_id", String.valueOf(otherPlayer.getPid()));
                        getContext().startActivity(ladderInfoIntent);
                    }
                }
            }
        };
        whiteRateLabel.setOnClickListener(lRateClickListener);
        blackRateLabel.setOnClickListener(lRateClickListener);
    }

    /**
     * Kept apart from setRowItem; the adapter calls both for each table row it binds.
     */
    public void refresh() {
        if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
            ticketsLabel.setVisibility(View.GONE);
        } else {
            ticketsLabel.setVisibility(View.VISIBLE);
        }
    }
}
