/*
 * Feeds one list that has two sections: the tables first, then one grey separator row 2dp high,
 * then the players. Both lists are copied when the adapter is built and when they are replaced.
 * replaceTables drops paid tables in the free-only mode and sorts with the current table
 * comparator, and replacePlayers sorts with the player comparator; both then notify the list. A
 * position maps to an item by offset: the index equal to the table count is the separator, lower
 * indexes are tables, and higher ones are players shifted back by the table count plus one.
 */
package com.syvavex.base.mainhall;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.chat.PlayerTableRow;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.zenberel.utils.DIPConvertor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainHallAdapter extends BaseAdapter {

	protected static final int CELL_TYPE_TABLE = 0;
	protected static final int CELL_TYPE_PLAYER = 1;
	
	protected List<BaseTable> tables;
	protected List<Player> players;
	protected LayoutInflater inflater;
	protected View delimeter;
	private Comparator<BaseTable> tablesHeaderComparator;
	private Comparator<Player> playersHeaderComparator;
	
	public MainHallAdapter(List<BaseTable> tables, List<Player> players, final Comparator<BaseTable> tablesHeaderComparator, final Comparator<Player> playersHeaderComparator) {
		super();
		// The constructor only copies the lists; it neither filters nor sorts them, so that
		// happens only on the first replace call.
		this.tables = new ArrayList<BaseTable>(tables);
		this.players = new ArrayList<Player>(players);
		this.tablesHeaderComparator = tablesHeaderComparator;
		this.playersHeaderComparator = playersHeaderComparator;
	}

	public void replaceTables(List<BaseTable> tables) {
		this.tables = new ArrayList<BaseTable>(tables);
		
		if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
			// The index moves on only when nothing is removed, because a removal shifts the next
			// table into position i.
			for (int i = 0; i < this.tables.size();) {
				// Only tables with a cost above zero are dropped; tables with cost zero stay.
				if (this.tables.get(i).getOpt().cost > 0) {
					this.tables.remove(i);
				} else {
					i++;
				}
			}
		}

		Collections.sort(this.tables, tablesHeaderComparator);
		notifyDataSetChanged();
	}
	
	/**
	 * The new comparator has no effect until replaceTables is called again; the same holds for the
	 * player comparator and replacePlayers.
	 */
	public void updateTableComparator(final Comparator<BaseTable> tablesHeaderComparator) {
		this.tablesHeaderComparator = tablesHeaderComparator;
	}
	
	public void updatePlayerComparator(final Comparator<Player> playersHeaderComparator) {
		this.playersHeaderComparator = playersHeaderComparator;
	}
		
	public void replacePlayers(List<Player> players) {
		this.players =  new ArrayList<Player>(players);
		Collections.sort(this.players, playersHeaderComparator);
		notifyDataSetChanged();
	}
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int cellType = getItemViewType(position);

		if (cellType == -1) {
			// One separator view is built lazily and returned for every separator position;
			// convertView is not used for it.
			if (delimeter == null) {
				delimeter = new View(parent.getContext());
				delimeter.setBackgroundColor(0xFFAFAFAF);
				delimeter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, DIPConvertor.dptopx(2)));
			}

			return delimeter;
		} else if (cellType == CELL_TYPE_TABLE) {
			MainHallRow row;
			if (convertView != null) {
				row = (MainHallRow)convertView;
			} else {
				inflater = LayoutInflater.from(parent.getContext());
				row = (MainHallRow)inflater.inflate(R.layout.mainhall_row, parent, false);
			}

			row.setRowItem((BaseTable)getItem(position));
			row.refresh();
			return row;
		} else if(cellType == CELL_TYPE_PLAYER) {
			PlayerTableRow ptr;		
			if (convertView != null) {
				ptr = (PlayerTableRow)convertView;
			} else {
				inflater = LayoutInflater.from(parent.getContext());
				ptr = (PlayerTableRow)inflater.inflate(R.layout.chat_players_table_row_2, parent, false);			
			}
			Player p = (Player)getItem(position);
			ptr.setItem(p);		
			return ptr;
		} else {
			throw new RuntimeException("Unknown cell type: " + cellType);
		}
	}

	@Override
	public int getCount() {
		// There is always one more row than the tables and players combined, for the separator, so
		// with both lists empty the count is 1.
		return tables.size() + 1 + players.size();
	}

	@Override
	public Object getItem(int position) {
		if (position == tables.size()) {
			//separator
			return null;
		} else if (position < tables.size()) {
			return tables.get(position);
		} else {
			// Example: with 3 tables, position 5 gives player index 5 - 1 - 3 = 1.
			return players.get(position-1-tables.size());
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
		// the separator uses type -1, which is not counted here
		return 2; 
	}

	@Override
	public int getItemViewType(int position) {
		if (position == tables.size()) {
			return -1;//separator;
		}
		else if (position < tables.size()) {
			return MainHallAdapter.CELL_TYPE_TABLE;
		} else {
			return CELL_TYPE_PLAYER;
		}
	}

	public int getSectionIndex(int position) {
		// Example: with 0 tables every position gives section 0; with 3 tables, positions 0 to 2
		// give 0 and position 3 (the separator) onward gives 1.
		if(tables.size() == 0 || position < tables.size()) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Returns the adapter's own list, so a caller's changes alter what is shown without notifying
	 * the list.
	 */
	public List<BaseTable> getTables() {
		return tables;
	}
	
	public List<Player> getPlayers() {
		return players;
	}

}
