/*
 * A status bar view that shows the game's current status message, with an optional action button.
 * It takes messages either directly or by listening to a BaseGameState while the view is attached
 * to a window. Each message is handed to ButtonType, which decides whether a button is shown and
 * what text is left for the line. A tap on the button is routed to the
 * OnStatusLineButtonClickListener method that matches the current button type. The previous
 * message is remembered one level deep, so it can be put back later.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.OnStatusMessageChangedListener;

public class StatusLine extends RelativeLayout implements OnStatusMessageChangedListener {

	/**
	 * These sizes are given in dip, because setTextSize applies its argument as COMPLEX_UNIT_DIP
	 * to both the text and the button.
	 */
	public static final float DEFAULT_TEXT_SIZE = 14.0f;
	public static final float SMALL_TEXT_SIZE = 11.0f;
	
	private TextView mainLine;
	private Button button;
	private BaseGameState state;
	/**
	 * Holds one level of history. displayMessage fills it, and restorePreviousMessage empties it.
	 */
	private CharSequence previousMessage;
	
	/**
	 * Stored even before the views are inflated, so that onFinishInflate can show a message set
	 * earlier.
	 */
	private CharSequence message;
	/**
	 * Chosen from the last non-empty message. It decides which listener callback a button tap
	 * fires; null means no button is in use.
	 */
	private ButtonType buttonType;
	
	/**
	 * Keeps registration idempotent, so that attach, detach and setState can each call start or
	 * stop without adding or removing this listener twice.
	 */
	private boolean isListeningToState;
	
	protected OnStatusLineButtonClickListener onStatusLineButtonClickListener;
	
	public StatusLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mainLine = (TextView) findViewById(R.id.mainLine);
		button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no button type there is nothing to dispatch. Without a listener a tap is
				// also ignored.
				if (buttonType == null) return;
				if (onStatusLineButtonClickListener != null) 
					switch (buttonType) {
					case CONTINUE:
						onStatusLineButtonClickListener.onContinueClicked();
						break;
					case NEWGAME:
						onStatusLineButtonClickListener.onNewGameClicked();
						break;
					case START:
						onStatusLineButtonClickListener.onStartClicked();
						break;
					case UNDO:
						onStatusLineButtonClickListener.onUndoClicked();
						break;
					case SHOW:
						onStatusLineButtonClickListener.onShowClicked();
						break;
					case CONFIRM:
						onStatusLineButtonClickListener.onConfirmClicked();
						break;
					case SCORE:
						onStatusLineButtonClickListener.onScoreClicked();
						break;
					case PASS:
						onStatusLineButtonClickListener.onPassClicked();
						break;
					case INVITE:
						onStatusLineButtonClickListener.onInviteClicked();
						break;
					case CANCEL:
						onStatusLineButtonClickListener.onCancelClicked();
						break;
					case KNOCK:
						onStatusLineButtonClickListener.onKnockClicked();
						break;
					}
			}
		});
		// Shows any message stored before inflation. It is skipped in the layout editor, where no
		// game state exists.
		if (!isInEditMode()) displayMessage(message);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startListening();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopListening();
	}

	public BaseGameState getState() {
		return state;
	}

	public void displayMessage(int resId) {
		displayMessage(getContext().getString(resId));
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
	}
	
	/**
	 * Only a non-empty saved message is restored. For example, show A, then B, then restore: A is
	 * shown again and the history is cleared, so a second restore does nothing.
	 */
	public void restorePreviousMessage() {
		if (!TextUtils.isEmpty(previousMessage)) {
			displayMessage(previousMessage);
			previousMessage = null;
		}
	}
	
	/**
	 * The outgoing message always becomes previousMessage, even when it is identical. If the views
	 * are not yet inflated, the message is only stored.
	 */
	public void displayMessage(CharSequence message) {
		previousMessage = this.message;
		this.message = message;
		if (mainLine != null) {
			if (TextUtils.isEmpty(message)) {
				mainLine.setText("");
				button.setVisibility(View.GONE);
			} else {
				
				// The button's label comes from the type. The line shows the message text that the
				// type returns with the button part taken out.
				buttonType = ButtonType.buttonTypeForMessage(message);
				if (buttonType != null) {
					button.setVisibility(View.VISIBLE);
					button.setText(buttonType.text);
					mainLine.setText(buttonType.messageWithoutButton(message));
				} else {
					mainLine.setText(message);
					button.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The old state is unregistered first, so it stops driving this view. The new state must be
	 * non-null, because its message is read at once.
	 */
	public void setState(BaseGameState state) {
		stopListening();
		this.state = state;
		displayMessage(state.getStatusMessage());
		startListening();
	}
	
	/**
	 * The flag is set even when there is no state. Trace: attached without a state, the flag
	 * becomes true with nothing registered; a later setState clears it in stopListening, then
	 * registers with the new state.
	 */
	private void startListening() {
		if (isListeningToState) return;
		isListeningToState = true;
		if (state != null) state.addOnStatusMessageChangedListener(this);
	}
	
	private void stopListening() {
		if (!isListeningToState) return;
		isListeningToState = false;
		if (state != null) state.removeOnStatusMessageChangedListener(this);
	}

	/**
	 * Needs onFinishInflate to have run first, since both views come from the inflated layout.
	 */
	public void setTextColor(int color) {
		mainLine.setTextColor(color);
		button.setTextColor(color);
	}
	
	/**
	 * Returns the size from TextView.getTextSize, which is in pixels. setTextSize takes dip, so
	 * the two values differ on most screens.
	 */
	public float getTextSize() {
		return mainLine.getTextSize();
	}
	
	public void setTextSize(float size) {
		mainLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}

	@Override
	public void onStatusMessageChanged(String message, float size) {
		// The size is applied before the text, so the new message appears at its intended size.
		setTextSize(size);
		displayMessage(message);
	}

	public OnStatusLineButtonClickListener getOnStatusLineButtonClickListener() {
		return onStatusLineButtonClickListener;
	}

	public void setOnStatusLineButtonClickListener(
			OnStatusLineButtonClickListener onStatusLineButtonClickListener) {
		this.onStatusLineButtonClickListener = onStatusLineButtonClickListener;
	}

	/**
	 * Has one callback per ButtonType value handled in the click switch.
	 */
	public interface OnStatusLineButtonClickListener {
		void onContinueClicked();
		void onNewGameClicked();
		void onStartClicked();
		void onUndoClicked();
		void onShowClicked();
		void onConfirmClicked();
		void onScoreClicked();
		void onPassClicked();
		void onInviteClicked();
		void onCancelClicked();
		void onKnockClicked();
	}
	
	/**
	 * A no-op implementation. Callers can subclass it and override only the buttons they use.
	 */
	public static class OnStatusLineClickDefaultListener implements OnStatusLineButtonClickListener {

		@Override
		public void onContinueClicked() {
			
		}

		@Override
		public void onNewGameClicked() {
			
		}

		@Override
		public void onStartClicked() {
			
		}

		@Override
		public void onUndoClicked() {

		}

		@Override
		public void onShowClicked() {
			
		}

		@Override
		public void onConfirmClicked() {
			
		}

		@Override
		public void onScoreClicked() {
			
		}

		@Override
		public void onPassClicked() {
			
		}

		@Override
		public void onInviteClicked() {

		}

		@Override
		public void onCancelClicked() {

		}

		@Override
		public void onKnockClicked() {

		}
	}

}
