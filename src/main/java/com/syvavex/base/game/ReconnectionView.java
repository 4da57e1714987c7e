/*
 * Shows a countdown while an opponent is disconnected and, once the ReconnectionTimer is ready,
 * lets the user abort, take the win or wait again. setState binds a BaseGameState and its timer,
 * and the view listens to both while attached. It shows itself when the opponent drops and hides
 * itself on reconnection or at game end. Each timer tick updates the mm:ss text in both panels and
 * switches between the wait panel and the choice panel.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.game.model.ReconnectionTimer;

public class ReconnectionView extends FrameLayout implements OnGameStateChangedListener,
		ReconnectionTimer.OnTimerTickListener {

	private BaseGameState state;
	/**
	 * Guards startListening and stopListening, so repeated attach, detach or setState calls add
	 * and remove listeners only once per pair.
	 */
	private boolean isListeningToState;
	private ReconnectionTimer timer;

	private ViewGroup waitContainer;
	private TextView waitTimeView;

	private ViewGroup chooseContainer;
	private TextView chooseTimeView;
	private ProgressBar progressBar;
	private Button abortButton;
	private Button takeWinButton;
	private Button waitAgainButton;

	public ReconnectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		waitContainer = (ViewGroup) findViewById(R.id.waitContainer);
		waitTimeView = (TextView) waitContainer.findViewById(R.id.timeView);

		chooseContainer = (ViewGroup) findViewById(R.id.chooseContainer);
		chooseTimeView = (TextView) chooseContainer.findViewById(R.id.timeView);
		progressBar = (ProgressBar) chooseContainer.findViewById(R.id.progressBar);
		abortButton = (Button) chooseContainer.findViewById(R.id.abort);
		takeWinButton = (Button) chooseContainer.findViewById(R.id.takeWin);
		waitAgainButton = (Button) chooseContainer.findViewById(R.id.waitAgain);

		// Each button sends its command through the timer and then refreshes the buttons, which
		// give way to a progress bar once the timer reports the command as sent.
		abortButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				timer.abortGame();
				refreshButton();
			}
		});
		takeWinButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				timer.takeWin();
				refreshButton();
			}
		});
		waitAgainButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				timer.waitAgain();
				refreshButton();
			}
		});
	}

	private void startListening() {
		if (isListeningToState) {
			return;
		}
		isListeningToState = true;
		if (state != null) {
			state.addOnGameStateChangedListener(this);
		}
		if (timer != null) {
			timer.addOnTimerTickListener(this);
		}
	}

	private void stopListening() {
		if (!isListeningToState) {
			return;
		}
		isListeningToState = false;
		if (state != null) {
			state.removeOnGameStateChangedListener(this);
		}
		if (timer != null) {
			timer.removeOnTimerTickListener(this);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Layout previews have no game state, so listener setup is skipped there.
		if (!isInEditMode()) {
			startListening();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (!isInEditMode()) {
			stopListening();
		}
	}

	public BaseGameState getState() {
		return state;
	}

	public void setState(BaseGameState state) {
		// Unregisters from the previous state and timer before swapping them, then registers with
		// the new ones.
		stopListening();
		this.state = state;
		this.timer = state.getReconnectionTimer();
		startListening();

		// Brings visibility and text in line with the new state at once; a present timer means the
		// opponent is already gone.
		if (timer != null) {
			onOpponentLostConnection();
			onTimerTick();
		} else {
			onOpponentReconnected();
		}
	}

	@Override
	public void onTimerTick() {
		if (timer != null) {
			final int totalSeconds = timer.getSecondsRemaining();
			// For example, 90 seconds remaining gives "01:30" in both panels.
			final CharSequence text = String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60);
			waitTimeView.setText(text);
			chooseTimeView.setText(text);

			// Once the timer is ready, the waiting panel gives way to the choice panel with the
			// three buttons.
			if (timer.isReady()) {
				waitContainer.setVisibility(View.GONE);
				chooseContainer.setVisibility(View.VISIBLE);
			} else {
				waitContainer.setVisibility(View.VISIBLE);
				chooseContainer.setVisibility(View.GONE);
			}

			refreshButton();
		}
	}

	@Override
	public void onTimerReady() {
		onTimerTick();
	}

	@Override
	public void onGameFinished() {
		onOpponentReconnected();
	}

	@Override
	public void onOpponentLostConnection() {
		refreshButton();
		setVisibility(View.VISIBLE);
		// Re-reads the timer from the state, because the held one is null after a reconnection.
		timer = state.getReconnectionTimer();
		timer.addOnTimerTickListener(this);
		onTimerTick();
	}

	@Override
	public void onOpponentReconnected() {
		refreshButton();
		setVisibility(View.GONE);
		// Dropping the timer makes later ticks and button refreshes treat the view as idle.
		if (timer != null) {
			timer.removeOnTimerTickListener(this);
			timer = null;
		}
	}

	private void refreshButton() {
		// A pending command hides all three choices behind the progress bar; with no timer, the
		// buttons are shown.
		if (timer != null && timer.isCommandSent()) {
			takeWinButton.setVisibility(View.INVISIBLE);
			abortButton.setVisibility(View.INVISIBLE);
			waitAgainButton.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			takeWinButton.setVisibility(View.VISIBLE);
			abortButton.setVisibility(View.VISIBLE);
			waitAgainButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onConnectionProblemsStart() {
	}

	@Override
	public void onConnectionProblemsEnd() {
	}

	@Override
	public void onTurnChanged(Color whosTurn) {
	}

	@Override
	public void onRoundStarted() {
	}

	@Override
	public void onRoundFinished() {
	}

	@Override
	public void onPhaseChanged() {
	}

	@Override
	public void onGameStarted() {
	}

	@Override
	public void onScoreChanged() {
	}

	@Override
	public void onReject() {
	}
}
