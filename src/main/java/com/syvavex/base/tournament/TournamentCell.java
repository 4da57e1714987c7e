/*
 * Row view for one tournament, showing start time, name, entry fee and a countdown. Depending on
 * status, it also shows either a calculator button or the first and second prizes. setTournament
 * fills every field, refreshTime updates only the countdown, and setSingleLine changes how the
 * start time appears at the next setTournament. The calculator button launches
 * TournamentCalculatorActivity with whatever tournament the cell holds at click time.
 */
package com.syvavex.base.tournament;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.Tournament;

import java.math.BigDecimal;

public class TournamentCell extends RelativeLayout {
	private TextView startTimeView;
	private TextView nameView;
	private TextView entryFeeView;
	private TextView calculateButton;
	private ViewGroup prizesContainer;
	private TextView firstPrizeView;
	private TextView secondPrizeView;
	private TextView startsInView;
	private boolean singleLine;
	
	private Tournament tournament;
	
	public TournamentCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		startTimeView = (TextView) findViewById(R.id.startTimeView);
		nameView = (TextView) findViewById(R.id.nameView);
		entryFeeView = (TextView) findViewById(R.id.entryFeeView);
		calculateButton = (TextView) findViewById(R.id.calculateButton);
		
		prizesContainer = (ViewGroup) findViewById(R.id.prizesContainer);
		firstPrizeView = (TextView) findViewById(R.id.firstPrizeView);
		secondPrizeView = (TextView) findViewById(R.id.secondPrizeView);
		
		startsInView = (TextView) findViewById(R.id.startsInView);
		
		// The listener reads the tournament field when clicked, so it follows later setTournament
		// calls without being set again.
		calculateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), TournamentCalculatorActivity.class);
				intent.putExtra(TournamentCalculatorActivity.INTENT_PARAM_TOURNAMENT, tournament);
				getContext().startActivity(intent);
			}
		});

	}
	
	/**
	 * Builds the prefix, the amount and the word Tickets, coloring only the amount red. For "1st:"
	 * and 12.50 the text is "1st: 12.50 Tickets", with 12.50 in red.
	 */
	private CharSequence textForPrize(String prefix, BigDecimal prize) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(prefix);
		sb.append(" ");
		
		int start = sb.length();
		// toPlainString avoids exponent form, so a prize stored as 1E+3 prints as 1000.
		sb.append(prize.toPlainString());
		int end = sb.length();
		// The span is exclusive at both ends, so the later append of " Tickets" stays uncolored.
		sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		sb.append(" Tickets");
		
		return sb;
	}
	
	public Tournament getTournament() {
		return tournament;
	}
	
	public void setTournament(Tournament newTournament) {
		tournament = newTournament;
		// A null tournament is stored but leaves the texts shown before untouched.
		if (newTournament != null) {
			String time = newTournament.getStartTime();
			// Line breaks in the start time become spaces only if single-line mode was set
			// beforehand.
			if (singleLine) {
				time = time.replace('\n', ' ');
			}
			
			startTimeView.setText(time);
			nameView.setText(tournament.getMobileName());
			entryFeeView.setText(tournament.getEntryFee());
			// Finished tournaments swap the button for the prizes, and started and pending ones do
			// the reverse. Any other status keeps both views as they were.
			if (tournament.getStatus() == Tournament.Status.FINISHED) {
				calculateButton.setVisibility(GONE);
				prizesContainer.setVisibility(VISIBLE);
				firstPrizeView.setText(textForPrize("1st:", tournament.getFirstPrizeValue()));
				secondPrizeView.setText(textForPrize("2nd:", tournament.getSecondPrizeValue()));
			} else if (tournament.getStatus() == Tournament.Status.STARTED) {
				calculateButton.setVisibility(VISIBLE);
				prizesContainer.setVisibility(GONE);
			} else if (tournament.getStatus() == Tournament.Status.PENDING) {
				calculateButton.setVisibility(VISIBLE);
				prizesContainer.setVisibility(GONE);
			}
			startsInView.setText(tournament.getStartsIn());
		}
	}
	
	/**
	 * Cheap periodic update that touches only the countdown text.
	 */
	public void refreshTime() {
		if (tournament != null) {
			startsInView.setText(tournament.getStartsIn());
		}
	}	
	
	/**
	 * Takes effect only at the next setTournament call.
	 */
	public void setSingleLine(boolean singleLine) {
		this.singleLine = singleLine;
	}
}
