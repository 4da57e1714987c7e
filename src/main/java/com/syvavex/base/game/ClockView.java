/*
 * Shows two player clocks: the bottom one for the state's own color and the top one for the
 * opposite color, each with name, rating, avatar, score and remaining time. setState supplies a
 * BaseTable and a BaseGameState, and the view listens to the table, the state and the state's
 * Clock only while it is attached to a window. Clock callbacks update the time text and turn
 * marker in place, while score, player, option and swap events rebuild both sides through refresh.
 * Each side is a PlayerClockView that wraps an inflated container, follows its player's avatar
 * downloads and opens that player's info screen on tap.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Clock;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnClockListener;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;

public class ClockView extends LinearLayout implements OnClockListener, OnGameStateChangedListener,
		BaseTable.OnTableChangedListener {

	/**
	 * Taken from the state in setState; the attach and detach hooks treat a non-null value as
	 * proof that table, state and clock are all set.
	 */
	private Clock clock;

	protected BaseGameState state;

	private ViewGroup topClockContainer;
	private ViewGroup bottomClockContainer;

	private PlayerClockView topClock;
	private PlayerClockView bottomClock;

	private BaseTable table;

	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTopClockVisible(boolean visible) {
		// INVISIBLE rather than GONE, so the hidden side keeps its layout space.
		topClockContainer.setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	public void setBottomClockVisible(boolean visible) {
		bottomClockContainer.setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Child lookups can only succeed once inflation has finished, so both wrappers are built
		// here rather than in the constructor.
		this.bottomClockContainer = (ViewGroup) findViewById(R.id.bottomClock);
		this.topClockContainer = (ViewGroup) findViewById(R.id.topClock);

		this.bottomClock = new PlayerClockView(this.bottomClockContainer);
		this.topClock = new PlayerClockView(this.topClockContainer);

		// setState may run before inflation; it skips refresh then, so the refresh happens here
		// instead.
		if (state != null) {
			refresh();
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Registers only once setState has run; if setState comes after attachment, it registers
		// by itself.
		if (clock != null) {
			table.addOnTableChangedListener(this);
			clock.addOnClockListener(this);
			state.addOnGameStateChangedListener(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if (clock != null) {
			table.removeOnTableChangedListener(this);
			clock.removeOnClockListener(this);
			state.removeOnGameStateChangedListener(this);
		}
		
		// Wrappers drop their avatar listeners, so later downloads no longer update this detached
		// view.
		if (topClock != null) {
			topClock.cleanUp();
		}
		if (bottomClock != null) {
			bottomClock.cleanUp();
		}
	}

	public BaseGameState getState() {
		return state;
	}

	/**
	 * Expects a non-null state, since its clock is read at once.
	 */
	public void setState(BaseTable table, BaseGameState state) {
		this.table = table;
		this.state = state;
		this.clock = state.getClock();
		
		// A non-null window token means the view is already attached and onAttachedToWindow has
		// passed, so registration must happen here.
		if (getWindowToken() != null) {
			table.addOnTableChangedListener(this);
			clock.addOnClockListener(this);
			state.addOnGameStateChangedListener(this);
		}
		
		// Before inflation the wrappers do not exist yet; onFinishInflate calls refresh later.
		if (bottomClock == null || topClock == null) {
			return;
		}

		refresh();
	}

	/**
	 * Builds the score text, e.g. a score of 12 gives "12 " followed by the localized short label.
	 */
	public CharSequence formatScore(Color turnColor) {
		return String.format("%d %s", state.getScore(turnColor), getContext().getString(R.string.score_short));
	}

	private void refresh() {
		// The bottom side shows the state's own color, or WHITE when the state has none; the top
		// side shows its reverse.
		Color bottomColor = state.getMyColor();
		if (bottomColor == null) {
			bottomColor = Color.WHITE;
		}
		Color topColor = bottomColor.reverse();

		bottomClock.setPlayer(state.getPlayer(bottomColor));
		bottomClock.setPlayerColor(bottomColor);
		bottomClock.setScore(formatScore(bottomColor));
		bottomClock.setSeconds(clock.getRemainingTime(bottomColor));
		// Only the side whose color equals the clock's active color gets the turn marker.
		bottomClock.setActive(clock.getActiveClock() == bottomColor);

		topClock.setPlayer(state.getPlayer(topColor));
		topClock.setPlayerColor(topColor);
		topClock.setScore(formatScore(topColor));
		topClock.setSeconds(clock.getRemainingTime(topColor));
		topClock.setActive(clock.getActiveClock() == topColor);
	}

	@Override
	public void onClockStopped() {
		// Clears both turn markers; the remaining times stay as last shown.
		topClock.setActive(false);
		bottomClock.setActive(false);
	}

	public void setAdditionalInfoForBottomClock(String text) {
		bottomClock.setAdditionalInfo(text);
	}

	public void setAdditionalInfoForTopClock(String text) {
		topClock.setAdditionalInfo(text);
	}

	public void setBottomLineFontSize(int size) {
		bottomClock.setBottomLineFontSize(size);
		topClock.setBottomLineFontSize(size);
	}

	/**
	 * Marks the view active and reloads its time when its color is the one whose clock started;
	 * otherwise it only removes the marker and leaves the time text as it was.
	 */
	private void refreshClock(PlayerClockView view, Color clocksTurnColor) {
		if (view.playerColor == clocksTurnColor) {
			view.setActive(true);
			view.setSeconds(clock.getRemainingTime(view.playerColor));
		} else {
			view.setActive(false);
		}
	}

	@Override
	public void onClockActivated(Color turnColor) {
		refreshClock(bottomClock, turnColor);
		refreshClock(topClock, turnColor);
	}

	@Override
	public void onClockTick(Color color) {
		// Updates only the side whose color ticked; a color that matches neither side is ignored.
		if (bottomClock.playerColor == color) {
			bottomClock.setSeconds(clock.getRemainingTime(bottomClock.playerColor));
		} else if (topClock.playerColor == color) {
			topClock.setSeconds(clock.getRemainingTime(topClock.playerColor));
		}
	}

	@Override
	public void onTurnChanged(Color whosTurn) {
		// Starts the clock for the player whose turn it now is.
		clock.startClock(whosTurn, true);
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
	public void onGameFinished() {
	}

	@Override
	public void onScoreChanged() {
		// Score, player, option and swap changes all rebuild both sides, because refresh reads
		// every displayed value from the state and clock again.
		refresh();
	}

	@Override
	public void onPlayersChanged() {
		refresh();
	}

	@Override
	public void onOptionsChanged() {
		refresh();
	}

	@Override
	public void onReject() {
	}

	@Override
	public void onConnectionProblemsStart() {
	}

	@Override
	public void onConnectionProblemsEnd() {
	}

	@Override
	public void onOpponentLostConnection() {
	}

	@Override
	public void onOpponentReconnected() {
	}

	@Override
	public void onPlayersSwap() {
		refresh();
	}

	/**
	 * Wraps one clock container: it finds the child views once, keeps the shown player and color,
	 * and listens for that player's avatar downloads.
	 */
	private static class PlayerClockView implements Player.OnAvatarChangedListener {
		private ViewGroup root;

		private TextView timeView;
		private TextView nameView;
		private TextView ratingView;
		private TextView additionalInfoView;
		private TextView scoreView;
		private ImageView avatarView;

		private Player player;
		/**
		 * ClockView reads this to match clock callbacks to this side; it is set only through
		 * setPlayerColor.
		 */
		private Color playerColor;
		private CharSequence score;
		private int seconds;
		private boolean active;

		private PlayerClockView(ViewGroup root) {
			super();

			this.root = root;

			timeView = (TextView) this.root.findViewById(R.id.time);
			nameView = (TextView) this.root.findViewById(R.id.name);
			ratingView = (TextView) this.root.findViewById(R.id.rating);
			additionalInfoView = (TextView) this.root.findViewById(R.id.additional_info);
			scoreView = (TextView) this.root.findViewById(R.id.score);
			avatarView = (ImageView) this.root.findViewById(R.id.avatar);

			this.root.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Taps do nothing until a player is set; otherwise the player info activity
					// opens with the player's pid under "PLAYER_EXTRA".
					if (player == null) {
						return;
					}

					final Intent intent = new Intent(root.getContext(), ChatPlayerInfoActivity.class);
					intent.putExtra("PLAYER_EXTRA", player.getPid());
					root.getContext().startActivity(intent);
				}
			});
		}

		private void setPlayer(Player newPlayer) {
			// The old player's listener is removed first, so a late download for someone no longer
			// shown cannot overwrite the avatar.
			if (player != null) {
				player.removeOnAvatarChangedListener(this);
			}
			
			player = newPlayer;

			// A null player blanks the name, rating and avatar.
			if (player == null) {
				nameView.setText("");
				ratingView.setText("");
				avatarView.setImageBitmap(null);
			} else {
				nameView.setText(player.getName());
				ratingView.setText(Integer.toString(player.getRating()));
				avatarView.setImageBitmap(player.getAvatar(Player.AvatarSize.MEDIUM));
			}
			
			if (player != null) {
				player.addOnAvatarChangedListener(this);
			}
		}

		private void setPlayerColor(Color color) {
			this.playerColor = color;
			// BLACK gets the dark time background with white text; every other value, null
			// included, gets the light scheme.
			if (color == Color.BLACK) {
				timeView.setBackgroundColor(root.getResources().getColor(R.color.clock_background_black));
				timeView.setTextColor(root.getResources().getColor(R.color.clock_text_white));
				scoreView.setTextColor(root.getResources().getColor(R.color.clock_text_white));

			} else {
				timeView.setBackgroundColor(root.getResources().getColor(R.color.clock_background_white));
				timeView.setTextColor(root.getResources().getColor(R.color.clock_text_black));
				scoreView.setTextColor(root.getResources().getColor(R.color.clock_text_black));

			}
		}

		private void setScore(CharSequence score) {
			this.score = score;
			this.scoreView.setText(score);
		}

		private void setSeconds(int seconds) {
			this.seconds = seconds;
			// Two digits each for minutes and seconds, e.g. 125 gives "02:05"; minutes are not
			// wrapped into hours, so 3725 gives "62:05".
			this.timeView.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
		}

		private void setAdditionalInfo(String text) {
			additionalInfoView.setText(text);
		}

		private void setActive(boolean active) {
			this.active = active;
			// The turn_mark drawable sits left of the time text while active and is removed
			// otherwise.
			if (active) {
				final Drawable turnSign = root.getResources().getDrawable(R.drawable.turn_mark);
				timeView.setCompoundDrawablesWithIntrinsicBounds(turnSign, null, null, null);
			} else {
				timeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		}

		@Override
		public void onNewAvatarDownloaded() {
			// This listener is registered in setPlayer only for a non-null player and removed
			// before player changes, so player is set whenever this fires.
			avatarView.setImageBitmap(player.getAvatar(Player.AvatarSize.MEDIUM));
		}

		public void cleanUp() {
			if (player != null) {
				player.removeOnAvatarChangedListener(this);
			}
		}

		public void setBottomLineFontSize(int size) {
			// Sizes are in density-independent pixels and apply only to the rating and
			// additional-info lines.
			ratingView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
			additionalInfoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		}
	}

}
