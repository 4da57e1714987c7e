/*
 * Runs the gin rummy table screen. onResume binds the table and game state from the current
 * connection, and onPause detaches the same listeners again. The status line, menu and dialog
 * buttons turn into play commands sent through the TCP client or into calls on the local game
 * state. GameBoard draws the cards and calls back through listener interfaces. The activity
 * answers by switching between a card-showing layout and a play layout, and by running a dialog
 * that steps through alternative meld sets before a knock is sent.
 */
package com.syvavex.ginrummy.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.StatusLine;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.mainhall.PreferencesActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.base.utils.Sharing;
import com.syvavex.ginrummy.GinrummyApplication;
import com.syvavex.ginrummy.R;
import com.syvavex.ginrummy.game.model.Card;
import com.syvavex.ginrummy.game.model.GameState;
import com.syvavex.ginrummy.game.model.Meld;
import com.syvavex.ginrummy.mainhall.CreateTableActivity;
import com.syvavex.ginrummy.model.Table;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity of gin rummy playing.
 * 
 */
public class GameActivity extends BaseGameActivity implements GameBoard.OnCardsShowListener, GameBoard.OnInitializedListener, BaseTable.OnTableChangedListener, GameBoard.OnSeveralMeldsListener {

	/**
	 * Views looked up once in onCreate; screen is shown again on every resume and hidden once
	 * either layout has been applied.
	 */
	private Button menuButton;
	private Button scoreButton;
	private View screen;
	private View rootElement;
	private GameBoard gameBoard;
	private ScoreTable scoreTable;
	/**
	 * Candidate meld sets from the last onSeveralMelds call; the next and select buttons index
	 * into this list through meldIndex.
	 */
	private List<Meld> melds = new ArrayList<>();
	/**
	 * Card to knock with, kept from onSeveralMelds until the player confirms a meld set.
	 */
	private Card knockCard = new Card();
	/**
	 * Total passed in by onSeveralMelds; the dialog shows this minus the chosen meld's score.
	 */
	private int myCardsSum = 0;
	/**
	 * Position in melds of the set currently highlighted; reset to 0 whenever a new list arrives.
	 */
	private int meldIndex = 0;

	@Override
	protected Table getTable() {
		// Narrows the base-class table field; only valid once onResume has assigned it.
		return (Table) table;
	}

	@Override
	protected GameState getState() {
		return (GameState) state;
	}

	@Override
	protected int getLayout() {
		return R.layout.game;
	}

	@Override
	protected int getMenuColumnsCount() {
		return 6;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the window extend past the system decorations, so the board can use the whole
		// screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		gameBoard = (GameBoard) findViewById(R.id.gameBoard);
		statusLine.setTextColor(0xFFF2DA28);
		// Smaller devices get a 14 sp status line, while larger ones get 16 sp.
		if (UIDimensions.screenSize == UIDimensions.ScreenSize.NORMAL || UIDimensions.screenSize == UIDimensions.ScreenSize.SMALL) {
			statusLine.setTextSize(14.0f);
		} else {
			statusLine.setTextSize(16.0f);
		}
		scoreTable = (ScoreTable) findViewById(R.id.scoreTable);
		statusLine.setOnStatusLineButtonClickListener(new StatusLine.OnStatusLineClickDefaultListener() {
			@Override
			public void onStartClicked() {
				Log.i("Start button clicked");
				// Each handler resolves the client again through TCPClientHolder rather than
				// caching it, so it always uses whichever client currentTcpClient names at click
				// time.
				TCPClient tcpClient = TCPClientHolder.getTCPClient(currentTcpClient);
				DataProvider dataProvider = tcpClient.getDataProvider();
				statusLine.displayMessage(R.string.VARI_PLEASE_WAIT);
				tcpClient.sendPlay(TCPClient.PlayCommand.START, dataProvider.getCurrentPlayer().getPid(), table.getTid());
			}

			@Override
			public void onNewGameClicked() {
				Log.i("New game button clicked");
				TCPClient tcpClient = TCPClientHolder.getTCPClient(currentTcpClient);
				DataProvider dataProvider = tcpClient.getDataProvider();
				tcpClient.sendPlay(TCPClient.PlayCommand.RESTART, dataProvider.getCurrentPlayer().getPid(), table.getTid());
				statusLine.displayMessage(R.string.PLAY_NO_START);
			}

			// Sends nothing itself; it only tells the local game state that the shown cards were
			// seen.
			@Override
			public void onContinueClicked() {
				Log.i("Continue button clicked");
				statusLine.displayMessage(R.string.VARI_PLEASE_WAIT);
				getState().confirmShow();
			}

			@Override
			public void onPassClicked() {
				Log.i("Pass button clicked");
				// Sends SKIP to the server and then updates the local state, so the status line
				// reads WAIT until the server answers.
				TCPClient tcpClient = TCPClientHolder.getTCPClient(currentTcpClient);
				DataProvider dataProvider = tcpClient.getDataProvider();
				statusLine.displayMessage(R.string.WAIT);
				tcpClient.sendPlay(TCPClient.PlayCommand.SKIP, dataProvider.getCurrentPlayer().getPid(), table.getTid());
				getState().passClicked();
			}

			@Override
			public void onInviteClicked() {
				Intent intent = new Intent(GameActivity.this, ChatActivity.class);
				intent.putExtra("intent_extra_table_id", table.getTid());
				intent.putExtra("intent_extra_allow_invites_button", true);
				intent.putExtra("intent_extra_players_only", true);
				startActivity(intent);

			}

			@Override
			public void onCancelClicked() {
				Log.i("Cancel button clicked");
				getState().undoKnock();
			}

			// Does nothing while the player's pile still holds a card equal to a
			// default-constructed Card, as checked by containsCard. Otherwise checkMelds decides
			// whether a knock is possible, and a false result shows the knock point limit from
			// getScoreToKnock.
			@Override
			public void onKnockClicked() {
				Log.i("Knock button clicked");
				if (getState().getMyPile().containsCard(new Card())){
					return;
				}
				if (!getState().checkMelds())
					MessageBox.show(R.string.error, String.format("Knocking requres maximum %d Points", getState().getScoreToKnock()));
			}
		});
		// Raises the clock and ban button above their siblings in the right column so neither is
		// covered.
		rightColumn.bringChildToFront(clockView);
		rightColumn.bringChildToFront(banButton);
		menuButton = (Button) findViewById(R.id.menuButton);
		scoreButton = (Button) findViewById(R.id.scoreButton);
		screen = findViewById(R.id.screen); 
		rootElement = findViewById(R.id.rootElement);
	}

	@Override
	protected void onResume() {
		super.onResume();
		screen.setVisibility(View.VISIBLE);
		// The table always comes from the data provider, so a resume after the table was left
		// finds null and leaves the screen.
		table = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getMyTable();
		if (table != null) {
			// These registrations are undone one for one in onPause; adding one here without
			// removing it there would leave the old activity listening after it is paused.
			table.addOnTableChangedListener(this);
			state = table.getGameState();
			statusLine.setState(state);
			clockView.setState(table, state);
			reconnectionView.setState(state);
			miniChat.setDataSource(table);
			gameBoard.setState(getState());
			getState().addOnPositionListener(gameBoard);
			getState().addOnGameStateChangedListener(gameBoard);
			getState().addOnScoreChangeListener(gameBoard);
			getState().addOnGameStateChangedListener(this);
			refreshTableDescription();
			refreshGameRules();
			refreshTickets();
			refreshBanButtonVisibility();
			refreshInviteButtonVisibility();
			refreshInfoBarButtonsVisibility();
			gameBoard.setOnCardsShowListener(this);
			gameBoard.setOnSeveralMeldsListener(this);
			// If GameBoard has already finished setting up, the layout callback runs at once;
			// otherwise it is deferred until GameBoard reports through
			// onOpenglFinishedInitialization.
			if (gameBoard.isInitialized()) {
				onOpenglFinishedInitialization();
			} else {
				gameBoard.setOnInitializedListener(this);
			}
			SoundEngine.getInstance().setGameTableVisible(true);
		} else {
			// With no table, a live connection goes back to the main hall, reusing an existing
			// instance through CLEAR_TOP and SINGLE_TOP. A dropped connection goes to the login
			// screen instead.
			TCPClient tcpClient = TCPClientHolder.getTCPClient(currentTcpClient);
			if (tcpClient.isConnected()) {
				Intent mainHallIntent = new Intent(this, MainHallActivity.class);
				mainHallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mainHallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(mainHallIntent);
			} else {
				BaseActivity.switchToLoginScreen();
			}
		}
		// Runs whether or not a table was found, matching the unconditional gameBoard.onPause.
		gameBoard.onResume();
	}

	@Override
	protected View getLayoutRootElement() {
		return rootElement;
	}

	@Override
	protected void onCreateMenu() {
		super.onCreateMenu();
		menu.addButton(MENU_OPTIONS, R.string.menu_options, R.drawable.ic_menu_manage);
		menu.addButton(MENU_PREFERENCES, R.string.menu_preferences, R.drawable.ic_menu_preferences);
		menu.addButton(MENU_HELP, R.string.menu_help, R.drawable.ic_menu_help);
		menu.addButton(MENU_RESIGN, R.string.MB_RESIGN, R.drawable.resign);
		menu.addButton(MENU_ABORT, R.string.MB_ABORT, R.drawable.abort);
		menu.addButton(MENU_RECONNECT, R.string.menu_reconnect, R.drawable.ic_menu_refresh);
		menu.addButton(MENU_CLOSE, R.string.menu_close_table, R.drawable.ic_menu_home);
		menu.addButton(MENU_INVITE_FRIENDS, R.string.invite_facebook_friends, R.drawable.fb_invite);
		boolean musicOn = SoundEngine.getInstance().isMusicOn();
		menu.addButton(MENU_SOUND, R.string.MB_SOUND, musicOn ? R.drawable.img_sound_on : R.drawable.img_sound_off);

	}

	@Override
	protected void onUpdateMenu() {
		super.onUpdateMenu();
		TCPClientHolder.getTCPClient(getCurrentTcpClient()).getDataProvider().getCurrentPlayer();
		// Table options are offered only to a seated player while a seat is still open.
		menu.setVisibility(MENU_OPTIONS, state.imPlaying() && !table.isAllPlaying());
	}

	@Override
	public void onMenuItemClick(int itemId) {
		// Ids not handled here fall through to the base activity.
		switch (itemId) {
		case MENU_OPTIONS: {
			Intent intent = new Intent(this, CreateTableActivity.class);
			// Passes the current options so the create-table screen starts from them; the result
			// comes back in onActivityResult with request code 0.
			intent.putExtra("DEFAULT_OPTIONS", table.getOpt());
			startActivityForResult(intent, 0);
			break;
		}
		case MENU_PREFERENCES:
			onPreferencesClicked(null);
			break;
		case MENU_HELP: {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("file:///android_asset/help/{lang}/help.html", true);
			startActivity(intent);
			break;
		}
		case MENU_RESIGN:
			onResignButtonClick(null);
			break;
		case MENU_ABORT:
			onAbortButtonClick(null);
			break;
		case MENU_RECONNECT:
			reconnect();
			break;
		case MENU_CLOSE:
			showExitDialog();
			break;
		case MENU_SOUND: {
			// The icon is set from the value read before the toggle, so turning music off shows
			// the off image.
			boolean musicOn = SoundEngine.getInstance().isMusicOn();
			SoundEngine.getInstance().setIsMusicOn(!musicOn);
			menu.getItemById(itemId).setImageRes(musicOn ? R.drawable.img_sound_off : R.drawable.img_sound_on);
			break;
		}
		case MENU_INVITE_FRIENDS:
			Sharing.inviteFacebookFriends();
			break;
		default:
			super.onMenuItemClick(itemId);
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (table != null) {
			// A visible connection indicator is cleared before leaving, so the status line is not
			// left invisible for the next resume.
			if (connectionProblemsIndicator.getVisibility() == View.VISIBLE) {
				onConnectionProblemsEnd();
			}
			table.removeOnTableChangedListener(this);
			getState().removeOnGameStateChangedListener(this);
			getState().removeOnGameStateChangedListener(gameBoard);
			getState().removeOnPositionListener(gameBoard);
			getState().removeOnScoreChangeListener(gameBoard);
			// Cancels any drag in progress so the board does not keep a half-moved card while
			// paused.
			gameBoard.onDragCancelled();
			gameBoard.setOnInitializedListener(null);
			gameBoard.setOnCardsShowListener(null);
			gameBoard.setOnSeveralMeldsListener(null);
			getState().removeReconnectionCallback();
			SoundEngine.getInstance().setGameTableVisible(false);
		}
		gameBoard.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result that carries a TABLE_OPTIONS extra is sent to the server as the new
		// options for this table.
		if (resultCode == RESULT_OK) {
			TableOptions opt = (TableOptions) data.getSerializableExtra("TABLE_OPTIONS");
			if (opt != null) {
				TCPClientHolder.getTCPClient(currentTcpClient).sendTable(table.getTid(), opt);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open score table and only shows the exit dialog when it is already
		// hidden.
		if (scoreTable.getVisibility() == View.VISIBLE) {
			scoreTable.setVisibility(View.GONE);
		} else {
			showExitDialog();
		}
	}

	private void refreshInfoBarButtonsVisibility() {
		if (state != null && state.isGameInProgress()) {
			scoreButton.setVisibility(View.VISIBLE);
		} else {
			scoreButton.setVisibility(View.GONE);
		}
	}

	/** Sends an invitation to everyone, at most three times in a quick burst. */
	public void onInviteEveryoneButtonClick(View view) {
		// Clicks within 0.5 s of the last accepted send are ignored. A gap of more than 5 s since
		// the last send resets the counter, and at most three sends pass in between. For clicks at
		// 0, 1, 2 and 3 s, the first three send and the fourth is refused. The next send can go
		// out once more than 5 s have passed since the send at 2 s. The counter still increments
		// on refused clicks.
		double currTime = System.currentTimeMillis() / 1000.0;
		if (currTime - inviteLastUse > 0.5) {
			currTime = System.currentTimeMillis() / 1000.0;
			if (currTime - inviteLastUse > 5) {
				inviteUseCount = 0;
			}
			if (inviteUseCount++ < 3) {
				inviteLastUse = System.currentTimeMillis() / 1000.0;
				// Target -2 with InviteType.ALL addresses the whole invitation, and a local ">
				// ..." line is echoed into the table chat at once.
				TCPClientHolder.getTCPClient(currentTcpClient).sendInvite(-2, table.getTid(), InviteType.ALL);
				TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider()
						.showMessage("> " + GinrummyApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT), table.getTid(), 0);
			}
		}
	}

	public void onInviteButtonClick(View view) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("intent_extra_table_id", table.getTid());
		intent.putExtra("intent_extra_allow_invites_button", true);
		intent.putExtra("intent_extra_players_only", true);
		startActivity(intent);
	}

	public void onJoinButtonClick(View view) {
		TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().joinTable(this, table.getTid(), TCPClient.JoinMode.PLAY, false);
	}

	public void onScoreButtonClick(View view) {
		scoreTable.setVisibility(View.VISIBLE);
	}

	public void onResignButtonClick(View view) {
		// The current player is captured when the dialog opens and used when Yes is pressed.
		final Player me = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
		AlertDialog.Builder askResignDialog = new AlertDialog.Builder(this);
		askResignDialog.setTitle(R.string.MB_CONFIRM);
		askResignDialog.setMessage(R.string.PLAY_ASK_RESIGN);
		askResignDialog.setNegativeButton(R.string.no, null);
		askResignDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TCPClientHolder.getTCPClient(currentTcpClient).sendPlay(TCPClient.PlayCommand.RESIGN, me.getPid(), table.getTid());
			}
		});
		askResignDialog.create().show();
	}

	public void onAbortButtonClick(View view) {
		final Player me = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
		AlertDialog.Builder askAbortDialog = new AlertDialog.Builder(this);
		askAbortDialog.setTitle(R.string.PLAY_SELF_ABORT);
		askAbortDialog.setNegativeButton(R.string.no, null);
		askAbortDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TCPClientHolder.getTCPClient(currentTcpClient).sendPlay(TCPClient.PlayCommand.ABORT, me.getPid(), table.getTid());
				statusLine.displayMessage(R.string.PLAY_WAIT_CONFIRM_OR_KEEP_PLAYING);
			}
		});
		askAbortDialog.create().show();
	}

	public void onBanButtonClick(View view) {
		AlertDialog.Builder askDialog = new AlertDialog.Builder(this);
		askDialog.setTitle(R.string.MB_WARNING);
		askDialog.setMessage(R.string.PLAY_ASK_BAR);
		askDialog.setNegativeButton(R.string.no, null);
		askDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DataProvider dataProvider = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider();
				// Picks the seat that is not the current player; the seats are compared by
				// reference, so this relies on the data provider handing out the same Player
				// objects the table holds.
				Player player = table.getPlayer(0) == dataProvider.getCurrentPlayer() ? table.getPlayer(1) : table.getPlayer(0);
				if (player != null) {
					TCPClientHolder.getTCPClient(currentTcpClient).sendTableOp(player.getPid(), table.getTid(), TCPClient.TableOpMode.BAR);
				}
			}
		});
		askDialog.create().show();

	}

	public void onPreferencesClicked(View view) {
		startActivity(new Intent(this, PreferencesActivity.class));
	}

	/** Refresh table description. */
	private void refreshTableDescription() {
		gameBoard.setGameRulesMes();
	}

	/** Refresh banButton. */
	private void refreshBanButtonVisibility() {
		Player currentPlayer = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
		// Shows the ban button only to a seated owner between games while both seats are filled.
		if (state.imPlaying() && table.getOwner() == currentPlayer.getPid() && !state.isGameInProgress() && table.isAllPlaying()) {
			banButton.setVisibility(View.VISIBLE);
		} else {
			banButton.setVisibility(View.GONE);
		}
	}

	private void refreshInviteButtonVisibility() {
		// Despite the name, this toggles the top clock: it is shown to watchers or when both seats
		// are filled. Otherwise it is hidden and the status line asks the player to invite an
		// opponent.
		if (state.imWatching() || table.isAllPlaying()) {
			clockView.setTopClockVisible(true);
		} else {
			clockView.setTopClockVisible(false);
			statusLine.displayMessage(R.string.INVITE_PLAYER);
		}
	}

	private void refreshGameRules() {

	}

	private void refreshTickets() {

	}

	private void onOpponentFound() {
		refreshBanButtonVisibility();
		refreshInviteButtonVisibility();
	}

	private void onOpponentLeft() {
		refreshBanButtonVisibility();
		refreshInviteButtonVisibility();
		statusLine.displayMessage(R.string.INVITE_PLAYER);
	}

	@Override
	public void onPlayersChanged() {
		refreshTableDescription();
		refreshInfoBarButtonsVisibility();
		// An empty black or white seat counts as the opponent having left.
		if (table.getBlackPlayer() == null || table.getWhitePlayer() == null) {
			onOpponentLeft();
		} else {
			onOpponentFound();
		}
	}

	@Override
	public void onOptionsChanged() {
		refreshGameRules();
		refreshTableDescription();
		refreshTickets();
	}

	@Override
	public void onGameStarted() {
		Log.d("on game started");
		refreshBanButtonVisibility();
		refreshInfoBarButtonsVisibility();
	}

	@Override
	public void onGameFinished() {
		Log.d("on game finished");
		refreshBanButtonVisibility();
		hideProgressView();
		// The score table is emptied once the game ends, so the next game starts with no rows.
		scoreTable.clear();
	}

	@Override
	public void onRoundStarted() {
		Log.d("on round started");
	}

	@Override
	public void onRoundFinished() {
		Log.d("on round finished");
		hideProgressView();
	}

	@Override
	public void onScoreChanged() {
		// Builds a title such as "100/" followed by the short name of the game type when maxPoints
		// is 100, then reloads both players' score lists.
		String title = table.getOpt().maxPoints + "/"
				+ getString(getTable().getGameType().titleResShort);
		scoreTable.reloadData(title, getState().getBlackPlayerScores(), getState().getRedPlayerScores());
	};

	private void showProgressView() {
		connectionProblemsIndicator.setVisibility(View.VISIBLE);
	}

	private void hideProgressView() {
		connectionProblemsIndicator.setVisibility(View.GONE);
	}

	@Override
	public void onPlayersSwap() {
		// do nothing
	}

	@Override
	public void onTurnChanged(Color turnColor) {
		// do nothing
	}

	@Override
	public void onOpponentLostConnection() {
		// do nothing
	}

	@Override
	public void onOpponentReconnected() {
		// do nothing
	}

	@Override
	public boolean isAuthorizationRequires() {
		return true;
	}

	@Override
	public void onConnectionProblemsStart() {
		// The status line is made invisible, not gone, so the layout around it keeps its place
		// while the indicator shows.
		showProgressView();
		statusLine.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onConnectionProblemsEnd() {
		hideProgressView();
		statusLine.setVisibility(View.VISIBLE);
	}

	@Override
	public void onReject() {
		hideProgressView();
		// A rejected request puts back the message that was shown before the wait message.
		statusLine.restorePreviousMessage();
	}

	@Override
	public void onPhaseChanged() {

	}

	@Override
	public void onOpenglFinishedInitialization() {
		// In the PLAY phase the play layout is applied directly; any other phase starts with the
		// card-showing layout.
		if (getState().getPhase() == GameState.Phase.PLAY) {
			onCardsShowEnded();
		} else {
			onCardsShow();
		}
	}

	@Override
	public void onCardsShow() {
		Log.v("On cards show starting");
		// Layout changes are posted to the UI thread because these callbacks may come from
		// GameBoard's rendering side.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A zero panel width means UIDimensions has not been computed yet, and every
				// margin below would be wrong, so this fails fast.
				if (UIDimensions.leftPanelWidth == 0) {
					throw new IllegalStateException();
				}
				LayoutParams
				rightColumnParams = (LayoutParams) findViewById(R.id.rightColumn)
						.getLayoutParams();
				// The right column is pinned top-right and stops 6 dp above the middle of the
				// screen. An anchor of 0 clears the left alignment set by the play layout.
				rightColumnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				rightColumnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				rightColumnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				rightColumnParams.bottomMargin = UIDimensions.screenHeightPx / 2 + DIPConvertor.dptopx(6);
				LayoutParams clockParams = (LayoutParams) findViewById(R.id.clockFrame)
						.getLayoutParams();
				// The clock moves to the bottom-right corner at the panel width, 2 dp above the
				// edge.
				clockParams.width = UIDimensions.leftPanelWidth;
				clockParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				clockParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				clockParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);				
				clockParams.bottomMargin = DIPConvertor.dptopx(2);
				View statusLine= findViewById(R.id.statusLine);
				// Watchers get no status line during the card show, while players see it just
				// below the screen's midline.
				if (getState().imWatching()) {
					statusLine.setVisibility(View.GONE);
				} else {
					statusLine.setVisibility(View.VISIBLE);
				}
				LayoutParams statusLineParams = (LayoutParams) statusLine.getLayoutParams();
				statusLineParams.height = UIDimensions.statusLineHeight;
				statusLineParams.rightMargin = DIPConvertor.dptopx(2);
				statusLineParams.leftMargin = DIPConvertor.dptopx(2);
				statusLineParams.topMargin = UIDimensions.screenHeightPx / 2 + DIPConvertor.dptopx(6);
				statusLineParams.bottomMargin = 0;
				statusLineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				statusLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				screen.setVisibility(View.GONE);
				// Changing LayoutParams in place does not relayout by itself, so the root is asked
				// to lay out again.
				findViewById(R.id.rootElement).requestLayout();
			}
		});

	}

	@Override
	public void onCardsShowEnded() {
		Log.v("On cards show finished");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (UIDimensions.leftPanelWidth == 0) {
					throw new IllegalStateException();
				}
				LayoutParams
				clockParams = (LayoutParams) findViewById(
						R.id.clockFrame).getLayoutParams();
				clockParams.width = UIDimensions.leftPanelWidth;
				clockParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				clockParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				clockParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				clockParams.topMargin = gameBoard.getClockViewTopMargin();
				clockParams.bottomMargin = 0;
				View rightColumn = findViewById(R.id.rightColumn);
				LayoutParams rightColumnParams = (LayoutParams) rightColumn.getLayoutParams();
				rightColumnParams.width = UIDimensions.leftPanelWidth;
				rightColumn.setVisibility(View.VISIBLE);
				rightColumnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				// The right column moves to the left edge at panel width and ends where the status
				// line begins.
				rightColumnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				rightColumnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
				rightColumnParams.bottomMargin = gameBoard.getStatusLineBottomMargin();
				View statusLine= findViewById(R.id.statusLine);
				statusLine.setVisibility(View.VISIBLE);
				LayoutParams statusLineParams = (LayoutParams) statusLine.getLayoutParams();
				statusLineParams.height = UIDimensions.statusLineHeight;
				// The status line sits at the bottom between the two side panels, inset by the
				// panel width on both sides.
				statusLineParams.leftMargin = UIDimensions.leftPanelWidth;
				statusLineParams.rightMargin = UIDimensions.leftPanelWidth;
				statusLineParams.bottomMargin = gameBoard.getStatusLineBottomMargin();
				statusLineParams.topMargin = 0;
				statusLineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				statusLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				screen.setVisibility(View.GONE);
				findViewById(R.id.rootElement).requestLayout();

			}
		});
	}

	@Override
	public void onSeveralMelds(List<Meld> myMelds, Card knockCard, int sum) {
		// The list is cleared and refilled instead of replaced. myMelds must not be empty, since
		// the first entry is read at once and get(0) would throw on an empty list.
		melds.clear();
		this.knockCard = knockCard;
		myCardsSum = sum;
		melds.addAll(myMelds);
		TextView textView = (TextView) findViewById(R.id.meldChoosingTextView);
		meldIndex = 0;
		// The text shows how many sets there are and the points left after the current set. For
		// example, a sum of 40 and a meld score of 30 gives 10.
		textView.setText(String.format(getString(R.string.MELD_CHOOSING_MES), melds.size(),
				myCardsSum - melds.get(meldIndex).getScore()));
		gameBoard.highlightMyMelds(melds.get(meldIndex));
		findViewById(R.id.meldsChoosingDialog).setVisibility(View.VISIBLE);
	}

	public void onMeldSelectedButtonClick(View view) {
		// Knocks with the stored card and the chosen set's own index, not its position in the
		// list, then hides the dialog and lets the board finish the selection.
		getState().knock(knockCard, melds.get(meldIndex).getIndex());
		findViewById(R.id.meldsChoosingDialog).setVisibility(View.GONE);
		gameBoard.meldSelected();
	}

	public void onNextButtonClick(View view) {
		// Steps to the next set and wraps around. With 3 sets, index 2 goes back to 0.
		meldIndex = (meldIndex + 1) % melds.size();
		TextView textView = (TextView) findViewById(R.id.meldChoosingTextView);
		gameBoard.highlightMyMelds(melds.get(meldIndex));
		textView.setText(String.format(getString(R.string.MELD_CHOOSING_MES), melds.size(),
				myCardsSum - melds.get(meldIndex).getScore()));
	}

	/**
	 * Menu item ids handled in onMenuItemClick; any other id goes to the base class.
	 */
	public static final int MENU_OPTIONS = 2;
	public static final int MENU_PREFERENCES = 3;
	public static final int MENU_HELP = 4;
	public static final int MENU_RESIGN = 5;
	public static final int MENU_ABORT = 6;
	public static final int MENU_RECONNECT = 7;
	public static final int MENU_CLOSE = 8;
	public static final int MENU_SOUND = 9;
	public static final int MENU_INVITE_FRIENDS = 10;

	/**
	 * Static, so the invite throttle is shared by every instance of this activity and survives it
	 * being recreated.
	 */
	private static double inviteLastUse = 0;
	private static int inviteUseCount = 0;

}
