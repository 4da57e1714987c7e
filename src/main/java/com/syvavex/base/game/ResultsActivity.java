/*
 * Full-screen dialog that shows a game result title and message, with optional sharing and a
 * banner that opens ticket buying. The user cannot close it for five seconds: a handler checks
 * every 200 ms, counts down the remaining time, and then swaps the countdown text for the close
 * button. Only after that does back dismiss it.
 */
package com.syvavex.base.game;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.utils.Sharing;

public class ResultsActivity extends AlertDialog {

	/**
	 * Milliseconds the dialog stays locked before the close button appears.
	 */
	private static final long DURATION = 5000;

	private static Handler mainLoopHandler = new Handler();

	private long timeLeft = DURATION;
	/**
	 * Wall-clock time of the previous check; 0 means no check has run since the last onStart, so
	 * the next check subtracts nothing.
	 */
	private long lastCheck;

	private String title;
	private String message;
	private Sharing.SharingObject sharingObject;

	private ViewGroup rootView;

	private TextView titleView;
	private TextView messageView;
	private ImageView bannerView;
	private ViewGroup bannerContainer;
	private Button shareButton;
	private TextView countdownView;
	private Button closeButton;

	public ResultsActivity(Context context, String title, String message, Sharing.SharingObject sharingObject) {
		super(context, R.style.Dialog_Fullscreen);
		this.title = title;
		this.message = message;
		this.sharingObject = sharingObject;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.free_game_results_activity, null);
		titleView = (TextView) rootView.findViewById(R.id.titleView);
		messageView = (TextView) rootView.findViewById(R.id.messageView);
		bannerView = (ImageView) rootView.findViewById(R.id.bannerView);
		bannerContainer = (ViewGroup) rootView.findViewById(R.id.bannerContainer);
		shareButton = (Button) rootView.findViewById(R.id.shareButton);
		countdownView = (TextView) rootView.findViewById(R.id.countdown);
		closeButton = (Button) rootView.findViewById(R.id.closeButton);

		setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		titleView.setText(title);
		messageView.setText(message);

		// The share button is shown only when there is something to share.
		if (sharingObject == null) {
			shareButton.setVisibility(View.GONE);
		} else {
			shareButton.setVisibility(View.VISIBLE);
		}
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Sharing.shareGameResults(sharingObject);
			}
		});
		bannerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseGameActivity.buyTickets(getContext());
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ResultsActivity.this.dismiss();
			}
		});

		showAppropriateBanner();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reset so that time spent stopped is not counted against the countdown.
		lastCheck = 0;
		mainLoopHandler.post(checkTimeLeft);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mainLoopHandler.removeCallbacks(checkTimeLeft);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the countdown runs.
		if (timeLeft <= 0) {
			super.onBackPressed();
		}
	}
	
	private Runnable checkTimeLeft = new Runnable() {

		@Override
		public void run() {
			if (lastCheck != 0) {
				timeLeft -= (System.currentTimeMillis() - lastCheck);
			}

			// Stops reposting once time runs out, leaving the final state on screen.
			if (timeLeft > 0) {
				mainLoopHandler.postDelayed(checkTimeLeft, 200);
			}
			
			// Rounds up, e.g. 4800 ms left shows 5 and 50 ms shows 1; at zero or below, e.g. -30
			// ms gives 0, the countdown hides and the close button appears.
			int secondsLeft = (int) Math.ceil(timeLeft / 1000f);
			if (secondsLeft <= 0) {
				countdownView.setVisibility(View.INVISIBLE);
				closeButton.setVisibility(View.VISIBLE);
			} else {
				countdownView.setText(String.format(getContext().getString(R.string.countdown_ticking), secondsLeft));
			}
			
			lastCheck = System.currentTimeMillis();
		}
		
	};

	private void showAppropriateBanner() {
	}
}
