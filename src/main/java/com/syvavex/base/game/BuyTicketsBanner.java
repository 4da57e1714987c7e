/*
 * Non-cancelable dialog that asks free players to buy tickets. The banner image and the buy button
 * both start the purchase and close the dialog, while the close button stays locked during a
 * countdown. onBannerPositionReached decides whether the dialog appears at all.
 */
package com.syvavex.base.game;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClientHolder;

public class BuyTicketsBanner extends AlertDialog {
	
	/**
	 * Bound to the main looper, so the countdown runs on the UI thread whichever thread calls
	 * show.
	 */
	private static Handler mainLoopHandler = new Handler(Looper.getMainLooper());
	private static final int WAIT_TIME_SECONDS = 5;
	private int secondsUntilUserCanCancel;
	
	private Button cancelButton;
	private Button buyTicketsButton;

	/**
	 * Shows the banner only for a current player who is not a money player, in full mode, with at
	 * least 5 games played and an odd count, so 5, 7, 9 and so on. With 6 games nothing appears;
	 * with 7 it shows. The current activity is read again just before showing.
	 */
	public static void onBannerPositionReached() {
		BaseActivity activity = BaseActivity.getCurrentActivity();
		if(activity==null)
			return;
		
		Player player = TCPClientHolder.getTCPClient(activity.getCurrentTcpClient()).getDataProvider().getCurrentPlayer();
		if(player==null || player.isMoneyPlayer() || Mode.getCurrentMode()!=Mode.FULL)
			return;
		
		int gamesPlayed = player.getStatistics().nGames;
		if(gamesPlayed >= 5 &&  gamesPlayed % 2 == 1) {
			activity = BaseActivity.getCurrentActivity();
			if(activity != null) { 
				new BuyTicketsBanner(activity).show();
			}
		}
	}

	public static void show(Context context) {
		new BuyTicketsBanner(context).show();
	}

	protected BuyTicketsBanner(Context context) {
		super(context);
		// Back presses and outside taps cannot close it, so only the close button (after the
		// countdown) or a purchase dismisses it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewGroup root = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.buy_tickets_banner, null);
		
		ImageView bannerView = (ImageView) root.findViewById(R.id.bannerView);
		cancelButton = (Button) root.findViewById(R.id.cancelButton);
		buyTicketsButton = (Button) root.findViewById(R.id.buyTicketsButton);
		
		View.OnClickListener buyListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buyTickets();
			}
		};
		bannerView.setOnClickListener(buyListener);
		buyTicketsButton.setOnClickListener(buyListener);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		setContentView(root);
	}
	
	// The close button stays disabled for WAIT_TIME_SECONDS, counting down once per second
	@Override
	public void show() {
		super.show();
		// Each show restarts at 5. Ticks 1 s apart step through 4, 3, 2, 1 and 0, and at 0 the
		// button is enabled and no further tick is posted.
		secondsUntilUserCanCancel = WAIT_TIME_SECONDS;
		refreshCancelButton();
		mainLoopHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				secondsUntilUserCanCancel--;
				refreshCancelButton();
				if(secondsUntilUserCanCancel > 0) {
					mainLoopHandler.postDelayed(this, 1000);
				}
			}
		}, 1000);		
	}
	
	private void refreshCancelButton() {
		if(secondsUntilUserCanCancel == 0) {
			cancelButton.setText(R.string.MB_CLOSE);
			cancelButton.setEnabled(true);
		} else {
			// Text is the "wait" string, the remaining count, then "second" for exactly 1 and
			// "seconds" otherwise.
			cancelButton.setText(String.format("%s %d %s", 
					getContext().getString(R.string.wait_2),
					secondsUntilUserCanCancel,
					secondsUntilUserCanCancel == 1 ? getContext().getString(R.string.second) : getContext().getString(R.string.seconds)));
			cancelButton.setEnabled(false);
		}
	}
		
	private void buyTickets() {
		MainHallActivity.buyTickets(getContext());
		dismiss();
	}

}
