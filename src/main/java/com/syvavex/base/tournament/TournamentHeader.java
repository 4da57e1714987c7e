/*
 * Header bar whose title follows a tournament's status. Child views are looked up by id once
 * inflation finishes, so setStatus works only after onFinishInflate has run.
 */
package com.syvavex.base.tournament;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.Tournament;

class TournamentHeader extends LinearLayout {
	private TextView titleView;

	public TournamentHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		titleView = (TextView)findViewById(R.id.titleView);
		// When the locale string resource reads "de", the entry fee text is shrunk to 10dip.
		String locale = getContext().getString(R.string.locale);
		if (locale.equals("de"))
		{
			TextView entryFeeView = (TextView)findViewById(R.id.entryFeeView);
			entryFeeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		}
	}
	
	public void setStatus(Tournament.Status status)
	{
		// PENDING, STARTED and FINISHED each set their own title string; any other status leaves
		// the title unchanged.
		switch (status)
		{
			case PENDING:
				titleView.setText(R.string.tournaments_header_title_pending);
				break;
			case STARTED:
				titleView.setText(R.string.tournaments_header_title_started);
				break;
			case FINISHED:
				titleView.setText(R.string.tournaments_header_title_finished);
				break;
		}
	}
}
