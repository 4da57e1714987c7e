package com.syvavex.base.invites;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.utils.SortedTable;
import com.zenberel.utils.Log;
import com.zenberel.utils.ReverseComparator;

import java.util.Comparator;

/**
 * Column header row; each header view carries its comparator in its tag, and a click sorts the
 * adapter by it.
 */
class InviteRowHeader extends LinearLayout implements SortedTable.ISortedTable<BaseTable> {

    InvitesActivity.Adapter adapter;
    Comparator<? super BaseTable> comparator = null;
    /**
     * Starts true, so the first click flips it to false and sorts ascending. The flag is shared by
     * all columns, so each later click flips the direction, even when a different header is
     * clicked.
     */
    boolean reverse = true;

    private final View.OnClickListener headerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InviteRowHeader.this.reverse = !InviteRowHeader.this.reverse;

            if (!InviteRowHeader.this.reverse) {
                // Every header's tag is set to a comparator in onFinishInflate; this cast relies
                // on that.
                comparator = (Comparator<? super BaseTable>) v.getTag();
                adapter.sort(comparator);
                Log.d("Simle comporator usage");
            } else {
                Log.d("Reverse comporator usage");
                // Wrapped so getHeader returns the descending order that the adapter was last
                // sorted by.
                comparator = new ReverseComparator<BaseTable>((Comparator<? super BaseTable>) v.getTag());
                adapter.sort(comparator);
            }
        }
    };

    private int currentTcpConnection;

    /**
     * Must be set before any sort by name or rating, since those comparators look up players on
     * this connection.
     */
    public void setCurrentTcpConnection(int currentConnection) {
        currentTcpConnection = currentConnection;
    }

    TextView tableIdHeader;
    TextView playerNameHeader;
    TextView playerRateHeader;
    TextView ladderHeader;
    TextView matchHeader;
    TextView ticketsHeader;

    public InviteRowHeader(Context c) {
        super(c, null);
    }

    public InviteRowHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initializers run before the constructor body, so tableIdComparator is already
        // assigned here.
        comparator = tableIdComparator;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        this.adapter = (InvitesActivity.Adapter) adapter;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tableIdHeader = (TextView) findViewById(R.id.table_id_header);
        playerNameHeader = (TextView) findViewById(R.id.player_name_header);
        playerRateHeader = (TextView) findViewById(R.id.player_rate_header);
        matchHeader = (TextView) findViewById(R.id.match_header);
        ticketsHeader = (TextView) findViewById(R.id.tickets_header);
        ladderHeader = (TextView) findViewById(R.id.ladder_header);
        // The rating header is set to 12dip only when the locale string resource is "de".
        if (getContext().getString(R.string.locale).equals("de")) {
            ((TextView) findViewById(R.id.player_rate_header)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        }
        tableIdHeader.setOnClickListener(headerListener);
        tableIdHeader.setTag(tableIdComparator);
        playerRateHeader.setOnClickListener(headerListener);
        playerRateHeader.setTag(playerRateComparator);
        playerNameHeader.setOnClickListener(headerListener);
        playerNameHeader.setTag(playerNameComparator);
        ladderHeader.setOnClickListener(headerListener);
        ladderHeader.setTag(ladderComparator);
        matchHeader.setOnClickListener(headerListener);
        matchHeader.setTag(matchComparator);
        ticketsHeader.setOnClickListener(headerListener);
        ticketsHeader.setTag(ticketsComparator);

        // Same column adjustment as InviteRow, so the header lines up with the rows.
        if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
            ticketsHeader.setVisibility(GONE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) playerNameHeader.getLayoutParams();
            layoutParams.weight = 60;
            requestLayout();
        }

    }

    /**
     * Returns the comparator last applied, possibly wrapped in ReverseComparator.
     */
    public Comparator<? super BaseTable> getHeader() {
        return comparator;
    }

    public Comparator<BaseTable> tableIdComparator = new Comparator<BaseTable>() {
        @Override
        public int compare(BaseTable object1, BaseTable object2) {
            // Table numbers are compared as integers, e.g. "9" before "10", not as text.
            return Integer.parseInt(object1.getTableNumber()) - Integer.parseInt(object2.getTableNumber());
        }
    };

    public Comparator<BaseTable> playerNameComparator = new Comparator<BaseTable>() {
        @Override
        public int compare(BaseTable object1, BaseTable object2) {
            final Player firstPlayer = TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider().getPlayer(object1.getOwner());
            final Player secondPlayer = TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider().getPlayer(object2.getOwner());
            return firstPlayer.getName().compareTo(secondPlayer.getName());
        }
    };

    public Comparator<BaseTable> playerRateComparator = new Comparator<BaseTable>() {
        @Override
        public int compare(BaseTable object1, BaseTable object2) {
            final Player firstPlayer = TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider().getPlayer(object1.getOwner());
            final Player secondPlayer = TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider().getPlayer(object2.getOwner());
            return (firstPlayer.getRating() - secondPlayer.getRating());
        }
    };

    public Comparator<BaseTable> matchComparator = new Comparator<BaseTable>() {
        @Override
        public int compare(BaseTable object1, BaseTable object2) {
            return (object1.getMatchString().compareTo(object2.getMatchString()));
        }
    };

    public Comparator<BaseTable> ticketsComparator = new Comparator<BaseTable>() {
        @Override
        public int compare(BaseTable object1, BaseTable object2) {
            return (object1.getTicketString().compareTo(object2.getTicketString()));
        }
    };

    public Comparator<BaseTable> ladderComparator = new Comparator<BaseTable>() {
        @Override
        public int compare(BaseTable object1, BaseTable object2) {
            return (object1.getLadderString().compareTo(object2.getLadderString()));
        }
    };
}
