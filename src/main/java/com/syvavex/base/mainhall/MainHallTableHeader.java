/*
 * Every header TextView carries its column's comparator as its view tag. One shared click listener
 * reads that tag, updates the column and the direction, then notifies the registered listeners,
 * who pull the new order through getComparator. Three fields hold the state: column is the last
 * column clicked, reverse is its direction, and comparator is the value handed out. The tickets
 * column's visibility follows the current mode in refresh, which relies on onFinishInflate having
 * found that header.
 */
package com.syvavex.base.mainhall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.utils.OnComparatorChangedListener;
import com.zenberel.utils.ReverseComparator;

import java.util.Comparator;
import java.util.LinkedList;

/**
 * Header of the tables list in the main hall. Its labels match the columns of
 * MainHallRow; clicking a label sorts the tables by that column, clicking it
 * again reverses the order.
 */
public class MainHallTableHeader extends LinearLayout {

    /**
     * Null until onFinishInflate runs, so refresh must not be called before inflation ends.
     */
    TextView ticketsHeader;

    /**
     * The comparators are static, so they already exist when this instance field is set. A new
     * header therefore sorts by table id, ascending.
     */
    private Comparator<BaseTable> column = tableIdComparator;
    private Comparator<BaseTable> comparator = tableIdComparator;
    boolean reverse = false;

    private LinkedList<OnComparatorChangedListener> listeners = new LinkedList<OnComparatorChangedListener>();

    public MainHallTableHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final OnClickListener headerListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tags are the shared static comparator instances set in setHeader, which lets the
            // identity check below tell whether the same column was clicked again.
            Comparator<BaseTable> clicked = (Comparator<BaseTable>) v.getTag();
            // Clicking black name first gives ascending, since column was table id and reverse
            // becomes false. A second click gives reversed order, a third gives ascending again.
            // Clicking another column always starts ascending. Clicking the table id header first
            // gives descending, because that column is already current.
            reverse = clicked == column && !reverse;
            column = clicked;
            if (!reverse)
                comparator = column;
            else
                comparator = new ReverseComparator<BaseTable>(column);

            // Listeners run after comparator is set, so getComparator already returns the new
            // order.
            for (OnComparatorChangedListener listener : listeners) {
                listener.onComparatorChanged();
            }
        }
    };

    /**
     * An empty seat (null player) sorts as rating 0.
     */
    private static int rating(Player player) {
        return player == null ? 0 : player.getRating();
    }

    private static final Comparator<BaseTable> tableIdComparator = new Comparator<BaseTable>() {
        @Override
        public int compare(BaseTable object1, BaseTable object2) {
            // Ascending by table id through the difference of the two ids.
            return object1.getTid() - object2.getTid();
        }
    };

    private static final Comparator<BaseTable> blackNameComparator = new Comparator<BaseTable>() {
        @Override
        public int compare(BaseTable object1, BaseTable object2) {
            // Names compare case-insensitively, so "bob" and "Bob" tie.
            return object1.getBlackPlayerName().compareToIgnoreCase(object2.getBlackPlayerName());
        }
    };

    private static final Comparator<BaseTable> whiteNameComparator = new Comparator<BaseTable>() {
        @Override
        public int compare(BaseTable object1, BaseTable object2) {
            return object1.getWhitePlayerName().compareToIgnoreCase(object2.getWhitePlayerName());
        }
    };

    private static final Comparator<BaseTable> blackRateComparator = new Comparator<BaseTable>() {
        @Override
        public int compare(BaseTable object1, BaseTable object2) {
            return rating(object1.getBlackPlayer()) - rating(object2.getBlackPlayer());
        }
    };

    private static final Comparator<BaseTable> whiteRateComparator = new Comparator<BaseTable>() {
        @Override
        public int compare(BaseTable object1, BaseTable object2) {
            return rating(object1.getWhitePlayer()) - rating(object2.getWhitePlayer());
        }
    };

    private static final Comparator<BaseTable> matchComparator = new Comparator<BaseTable>() {
        @Override
        public int compare(BaseTable object1, BaseTable object2) {
            // Match strings compare case-sensitively in natural String order.
            return object1.getMatchString().compareTo(object2.getMatchString());
        }
    };

    private static final Comparator<BaseTable> ticketsComparator = new Comparator<BaseTable>() {
        @Override
        public int compare(BaseTable object1, BaseTable object2) {
            // Orders by the cost of each table's options, lowest first.
            return object1.getOpt().cost - object2.getOpt().cost;
        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setHeader(R.id.table_id_header, tableIdComparator);
        setHeader(R.id.black_name_header, blackNameComparator);
        setHeader(R.id.black_rate_header, blackRateComparator);
        setHeader(R.id.white_name_header, whiteNameComparator);
        setHeader(R.id.white_rate_header, whiteRateComparator);
        setHeader(R.id.match_header, matchComparator);
        ticketsHeader = setHeader(R.id.tickets_header, ticketsComparator);
    }

    /**
     * The layout must contain a TextView with each id; the cast and the setOnClickListener call
     * need it.
     */
    private TextView setHeader(int id, Comparator<BaseTable> columnComparator) {
        TextView header = (TextView) findViewById(id);
        header.setOnClickListener(headerListener);
        header.setTag(columnComparator);
        return header;
    }

    public Comparator<BaseTable> getComparator() {
        return comparator;
    }

    public void addOnComparatorChangedListener(OnComparatorChangedListener listener) {
        listeners.add(listener);
    }

    /**
     * Hides the tickets column in the free mode, as MainHallRow does.
     */
    public void refresh() {
        // Only ONLY_FREE hides the column; FULL shows it again, so refresh can be called after
        // each mode change.
        if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
            ticketsHeader.setVisibility(View.GONE);
        } else {
            ticketsHeader.setVisibility(View.VISIBLE);
        }
    }
}
