/*
 * Header row for a player table where each of the four column titles stores its own Player
 * comparator as the view tag. One shared click listener reads the tag of the tapped title and
 * flips a single direction flag. It then sorts the attached adapter with that comparator, reversed
 * or not, and notifies every registered OnComparatorChangedListener. The views are looked up and
 * wired in onFinishInflate, so clicks have no effect before inflation finishes, and getHeader
 * reports whichever comparator was chosen last.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.model.Player;
import com.syvavex.base.utils.OnComparatorChangedListener;
import com.syvavex.base.utils.SortedTable;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.ReverseComparator;

import java.util.Comparator;
import java.util.LinkedList;

public class PlayerTableHeader extends LinearLayout implements SortedTable.ISortedTable<Player> {

    TextView playerNameHeader;
    TextView playerRateHeader;
    TextView playerStatusHeader;
    TextView playerTableIdHeader;

    /**
     * Held as the concrete chat adapter because only it offers sort(Comparator); setAdapter casts,
     * so passing any other Adapter type throws ClassCastException, while null just makes clicks
     * skip sorting.
     */
    ChatActivity.ChatPlayerAdapter adapter;
    
    /**
     * Starts true so the first click flips it to false and sorts ascending. There is only one flag
     * for all columns, so every click flips the direction, even when the tapped column differs
     * from the last one.
     */
    boolean reverse = true;

    public PlayerTableHeader(Context context) {
        super(context, null);
    }

    public PlayerTableHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = (ChatActivity.ChatPlayerAdapter) adapter;
    }
    
    private final OnClickListener headerListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag set in onFinishInflate is the column's base comparator; when reverse is true
            // it is wrapped in ReverseComparator, and the result is stored so getHeader can return
            // it.
            reverse = !reverse;
            if (!reverse)
                comparator = (Comparator<Player>) v.getTag();
            else
                comparator = new ReverseComparator<Player>((Comparator<Player>) v.getTag());
            if (adapter != null)
                adapter.sort(comparator);
            
            // Listeners are told after the adapter is sorted, so they see the new order and can
            // read it through getHeader.
            for (OnComparatorChangedListener listener : listeners) {
                listener.onComparatorChanged();
            }
        }
    };

    /**
     * Orders a null before a non-null player, then money players before all others, then by
     * case-insensitive name; for example a money player "zed" sorts before a non-money player
     * "abe".
     */
    public Comparator<Player> nameComparator = new Comparator<Player>() {

        @Override
        public int compare(Player object1,
                Player object2) {
            if (object1 == null && object2 != null)
                return -1;
            if (object1 != null && object2 == null)
                return 1;
            if (object1.isMoneyPlayer() && !object2.isMoneyPlayer())
                return -1;
            if (!object1.isMoneyPlayer() && object2.isMoneyPlayer())
                return 1;
            return object1.getName().compareToIgnoreCase(object2.getName());
        }
    };

    /**
     * A null on either side counts as equal; otherwise the rating difference is the result, e.g.
     * 1500 vs 1200 gives 300, putting the higher rating later in ascending order.
     */
    public Comparator<Player> ratingComparator = new Comparator<Player>() {

        @Override
        public int compare(Player object1,
                Player object2) {
            if (object1 == null || object2 == null)
                return 0;
            return object1.getRating() - object2.getRating();
        }
    };

    public Comparator<Player> statusComparator = new Comparator<Player>() {

        @Override
        public int compare(Player object1,
                Player object2) {
            if (object1 == null || object2 == null)
                return 0;
            return object1.getStatus().compareTo(object2.getStatus());
        }
    };

    public Comparator<Player> tableNumberComparator = new Comparator<Player>() {

        @Override
        public int compare(Player object1,
                Player object2) {
            if (object1 == null || object2 == null)
                return 0;

            // Players with no table count as table "0", so 12 versus no table gives 12 - 0 = 12
            // and players without a table sort first when ascending.
            String table1Number = "0";
            String table2Number = "0";
            if (object1.getTable() != null)
                table1Number = object1.getTable().getTableNumber();
            if (object2.getTable() != null)
                table2Number = object2.getTable().getTableNumber();

            return Integer.parseInt(table1Number) - Integer.parseInt(table2Number);
        }
    };
    
    private LinkedList<OnComparatorChangedListener> listeners = new LinkedList<OnComparatorChangedListener>();
    /**
     * Initialisers run in textual order, so nameComparator is already assigned here and name order
     * is the default before any click.
     */
    Comparator<Player> comparator = nameComparator;

    @Override
    protected void onFinishInflate() {
        playerNameHeader = (TextView) findViewById(R.id.player_name_header);
        playerRateHeader = (TextView) findViewById(R.id.player_rate_header);
        playerStatusHeader = (TextView) findViewById(R.id.player_status_header);
        playerTableIdHeader = (TextView) findViewById(R.id.player_table_id_header);
        // Only for the "de" locale string, the rating header text is set to 10dp, converted to
        // pixels because the size unit is COMPLEX_UNIT_PX.
        if (BaseApplication.getInstance().getString(R.string.locale).equals("de")) {
        	playerRateHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, DIPConvertor.dptopx(10));
        }
        // Each header's tag carries the comparator that headerListener reads back on click.
        playerNameHeader.setOnClickListener(headerListener);
        playerNameHeader.setTag(nameComparator);
        playerRateHeader.setOnClickListener(headerListener);
        playerRateHeader.setTag(ratingComparator);
        playerStatusHeader.setOnClickListener(headerListener);
        playerStatusHeader.setTag(statusComparator);
        playerTableIdHeader.setOnClickListener(headerListener);
        playerTableIdHeader.setTag(tableNumberComparator);

    }

    public Comparator<Player> getHeader() {
        return comparator;
    }
    
    /**
     * LinkedList.add does not check for duplicates, so a listener added twice is called twice;
     * remove drops only its first occurrence.
     */
    public void addOnComparatorChangedListener(OnComparatorChangedListener listener) {
        listeners.add(listener);
    }
    
    public void removeOnComparatorChangedListener(OnComparatorChangedListener listener) {
        listeners.remove(listener);
    }

}
