package com.syvavex.base.invites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClientHolder;

/**
 * One row of the invites list; the labels are null until onFinishInflate has run, so setRowItem
 * must only be called on a row inflated from its layout.
 */
class InviteRow extends LinearLayout {
    BaseTable item = null;
    TextView tableIdLabel;
    TextView playerNameLabel;
    TextView playerRateLabel;
    TextView ladderLabel;
    TextView matchLabel;
    TextView ticketsLabel;

    public InviteRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseTable getRowItem() {
        return item;
    }

    /**
     * The owner is looked up on the given connection's data provider, the same lookup the header's
     * name and rating comparators use.
     */
    public void setRowItem(BaseTable data, int tcpClient) {
        item = data;
        Player boundedPlayer = TCPClientHolder.getTCPClient(tcpClient).getDataProvider().getPlayer(item.getOwner());
        tableIdLabel.setText(item.getTableNumber());
        matchLabel.setText(item.getMatchString());
        ticketsLabel.setText(item.getTicketString());
        playerNameLabel.setText(boundedPlayer.getName());
        playerRateLabel.setText(Integer.toString(boundedPlayer.getRating()));
        ladderLabel.setText(item.getLadderString());
        Bitmap avatar = boundedPlayer.getAvatar(Player.AvatarSize.SMALL);
        // Rows are reused by the adapter, so a missing avatar must clear the drawable, or the
        // previous row's avatar would stay.
        if (avatar == null)
            playerNameLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        else {
            BitmapDrawable d = new BitmapDrawable(getResources(), avatar);
            playerNameLabel.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
        // This must match InviteRowHeader: the tickets column is hidden and the name column takes
        // weight 60 so rows and header line up.
        if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
            ticketsLabel.setVisibility(GONE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) playerNameLabel.getLayoutParams();
            layoutParams.weight = 60;
            // Editing the existing layout params in place does not trigger a layout pass by
            // itself.
            requestLayout();
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tableIdLabel = (TextView) findViewById(R.id.table_id);
        playerNameLabel = (TextView) findViewById(R.id.player_name);
        playerRateLabel = (TextView) findViewById(R.id.player_rate);
        ladderLabel = (TextView) findViewById(R.id.ladder);
        matchLabel = (TextView) findViewById(R.id.match);
        ticketsLabel = (TextView) findViewById(R.id.tickets);
    }
}
