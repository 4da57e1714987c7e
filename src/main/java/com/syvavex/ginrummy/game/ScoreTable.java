/*
 * Shows a score sheet: a rules line, two player name headers and a list with one row per hand plus
 * a final total row, filled from two GameState.Scores objects. onFinishInflate binds the child
 * views and creates the adapter, so it must run before clear, swapPlayers or reloadData.
 * reloadData rebuilds the whole list each time, and the inner Adapter turns each ScoreRow into a
 * ScoreViewRow.
 */
package com.syvavex.ginrummy.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.ginrummy.R;
import com.syvavex.ginrummy.game.model.GameState;

import java.util.ArrayList;
import java.util.List;

public class ScoreTable extends LinearLayout{

	private TextView rulesView;
	private TextView fstPlayerView;
	private TextView secPlayerView;
	private ListView scoreList;
	private Adapter listAdapter;
	
	public ScoreTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listAdapter = new Adapter(getContext());
		// The inflated layout must contain views with the ids rules, fstPlayer, secPlayer and
		// list.
		rulesView = (TextView)findViewById(R.id.rules);
		fstPlayerView = (TextView)findViewById(R.id.fstPlayer);
		secPlayerView = (TextView)findViewById(R.id.secPlayer);
		scoreList = (ListView)findViewById(R.id.list);
		scoreList.setAdapter(listAdapter);
		scoreList.setClickable(false);
	}

	public void clear() {
		listAdapter.clear();
	}
	
	/**
	 * Swaps only the header names; scores already in the list keep their columns.
	 */
	public void swapPlayers() {
		String fstPlayer = fstPlayerView.getText().toString();
		String secPlayer = secPlayerView.getText().toString();
		fstPlayerView.setText(secPlayer);
		secPlayerView.setText(fstPlayer);
		
	}
	
	public void reloadData(String rules, GameState.Scores scores1, GameState.Scores scores2) {
		// If either side's scores are missing, the table keeps its previous contents.
		if (scores1 == null || scores2 == null)
			return;
		reloadData(rules, scores1.getPlayerName(), scores2.getPlayerName(), scores1.getScores(), scores2.getScores(), 
			scores1.getScoresSum(), scores2.getScoresSum());
	}
	
	private void reloadData(String rules, String fstPlayerName, String secPlayerName, 
			List<Integer> fstScores, List<Integer> secScores, int fstPlayerSum, int secPlayerSum) {
		rulesView.setText(rules);
		fstPlayerView.setText(fstPlayerName);
		secPlayerView.setText(secPlayerName);
		listAdapter.clear();
		
		// Row count follows the first player's list and secScores is read at the same index, so it
		// must be at least as long or List.get throws; hands are numbered from 1.
		for (int i = 0; i < fstScores.size(); i++) {
			listAdapter.add(new ScoreRow(ScoreType.HAND, i + 1, fstScores.get(i), secScores.get(i)));
		}
		// The total row comes last; its number 0 is not shown for TOTAL.
		listAdapter.add(new ScoreRow(ScoreType.TOTAL, 0, fstPlayerSum, secPlayerSum));
		listAdapter.notifyDataSetChanged();
	}
	
	public class ScoreRow {
		
		public ScoreRow(ScoreType type, int num, int fstScore, int secScore) {
			this.type = type;
			this.num = num;
			this.fstScore = fstScore;
			this.secScore = secScore;
		}
		public ScoreType getType() {
			return type;
		}
		public int getNum() {
			return num;
		}
		public int getFstScore() {
			return fstScore;
		}
		public int getSecScore() {
			return secScore;
		}
		private ScoreType type;

		
		/**
		 * hand number; ignored for the total row
		 */
		private int num;

		private int fstScore;

		private int secScore;
		
		public void setType(ScoreType type) {
			this.type = type;
		}
		public void setNum(int num) {
			this.num = num;
		}
		public void setFstScore(int fstScore) {
			this.fstScore = fstScore;
		}
		public void setSecScore(int secScore) {
			this.secScore = secScore;
		}
		
		public String getInfo() {
			switch (type) {
				case HAND:
					return "Hand " + num;
				case TOTAL:
					return "Total: ";
			}
			return "";
		}
	}
	
	private enum ScoreType {
		TOTAL,
		HAND,
	}
	
	private class Adapter extends ArrayAdapter<ScoreRow> {

		public Adapter(Context context) {
			// Resource id 0 is never used because getView inflates rows itself.
			super(context, 0, new ArrayList<ScoreRow>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when given one; score_table_row must inflate to a ScoreViewRow
			// for the cast to hold.
			ScoreViewRow scoreTableRow = (ScoreViewRow)convertView;
			if (scoreTableRow == null) {
				LayoutInflater li = LayoutInflater.from(getContext());
				scoreTableRow = (ScoreViewRow) li.inflate(R.layout.score_table_row, parent, false);
			}
			ScoreRow scoreRow = getItem(position);
			scoreTableRow.setData(scoreRow.getInfo(), scoreRow.getFstScore(), scoreRow.getSecScore());
			return scoreTableRow;
		}
	}
	
}
