/*
 * Keeps the client's in-memory view of a game lobby: players by pid, tables by tid, lobby chat
 * lines, pending invitations and the table the local user is at. The package-level got*, join* and
 * leave* methods apply server events to that view. Each change bumps a version counter for
 * players, messages or tables, so list screens can compare a saved number and then fetch fresh
 * copies through the getters. Game events are checked against myTable and forwarded to that
 * table's game state. Chat, results, money and commands become localized chat lines or dialogs
 * posted through Messenger. Outgoing requests (join, leave, invite decline, alive echo, lag reply)
 * go through the TCPClientActionProvider passed to the constructor. setIAm must run before the
 * user's own record reaches joinPlayer, or me is never set.
 */
package com.syvavex.base.model;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.Messenger;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.authorization.TermsActivity;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.NotificationService;
import com.syvavex.base.game.model.ReconnectionTimer;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.invites.InvitesActivity;
import com.syvavex.base.listeners.TCPClientActionProvider;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.utils.Sharing;
import com.syvavex.base.utils.UIUtils;
import com.ijsbrandslob.appirater.Appirater;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves both the lobby chat and the table list; the chat side always reports table id -1.
 */
public class DataProvider implements ChatDataSource, TableListDataSource {
	/**
	 * Turns raw move bytes into move strings in gotMove. gotGame re-seeds its string base when a
	 * game ends or breaks, or when a TRNID action arrives.
	 */
	private Decoder decoder = new Decoder();
	private TCPClient tcpClient;
	/**
	 * Pid assigned by setIAm; resetState sets it back to 0. Incoming pids are compared with it to
	 * recognise the local user.
	 */
	private int myPid;
	/**
	 * Set only when joinPlayer receives the record whose pid equals myPid. Many handlers call
	 * methods on it without a null check, so they rely on that record having arrived first.
	 */
	private Player me;
	/**
	 * Keyed by pid; a second join with the same pid replaces the earlier Player object.
	 */
	private Map<Integer, Player> players = new HashMap<Integer, Player>();
	private List<ChatLine> lobbyChatLines = new LinkedList<ChatLine>();
	private Map<Integer, BaseTable> tables = new HashMap<Integer, BaseTable>();
	/**
	 * Monotonic change counters read by polling screens; only resetState sets them back to zero.
	 */
	private int playersListVersion;
	private int messagesListVersion;
	private int tablesListVersion;
	/**
	 * Table the user has joined. It is set in tablePlayerJoined when the joining player is me and
	 * cleared by leaveTable or by the own-leave path of tablePlayerLeft. Move, score, deal and win
	 * events for any other table are rejected.
	 */
	private BaseTable myTable;
	// max game reconnections
	private int rcLeft;
	private int rcTimeLeft;
	private boolean bTickAllow;
	// tournament id
	private long trid;
	/**
	 * When non-null, the lobby chat title switches to the tournament title and lobby messages from
	 * a TD are copied into every table's chat.
	 */
	private Tournament sessionTournament;
	/**
	 * Tables with a pending incoming invitation, without duplicates. Every change notifies
	 * invitationListeners with a fresh copy, so listeners can keep the list they receive.
	 */
	private List<BaseTable> activeIncomingInvitations = new LinkedList<BaseTable>();
	/**
	 * Most recent join or leave in the player list, with lastPlayer holding who it was, for the
	 * main hall screen to announce.
	 */
	private PlayerListActivity lastActivity = PlayerListActivity.UNKNOWN;
	private Player lastPlayer;

	public void setTournament(Tournament tournament) {
		sessionTournament = tournament;
	}

	public Tournament getTournament() {
		return sessionTournament;
	}

	/**
	 * Country and lag listeners are notified with no arguments; their add methods skip a listener
	 * that is already registered.
	 */
	private List<CountryListener> countryListeners = new ArrayList<CountryListener>();
	private List<LagListener> lagListeners = new ArrayList<LagListener>();

	private TCPClientActionProvider tcpClientActionProvider;

	/**
	 * Notified from joinPlayer when the local user's own record arrives; adding the same listener
	 * twice makes it fire twice.
	 */
	private List<OnCurrentPlayerChangeListener> currentPlayerListeners = new ArrayList<OnCurrentPlayerChangeListener>();
	/**
	 * When set, gotInvite answers every non-DECLINE invitation with a DECLINE, and setDoNotDisturb
	 * clears the pending list.
	 */
	private boolean doNotDisturb;
	/**
	 * Computed once. It is false when the locale string resource is "en", and then server chat
	 * text is shown unchanged.
	 */
	private final boolean shouldAttemptToLocalize;

	/**
	 * Reads a string resource through BaseApplication, so the application instance must exist
	 * before a DataProvider is built.
	 */
	DataProvider(TCPClient tcpClient,
			TCPClientActionProvider tcpClientActionProvider) {
		this.tcpClient = tcpClient;
		shouldAttemptToLocalize = !BaseApplication.getInstance()
				.getString(R.string.locale).equals("en");
		this.tcpClientActionProvider = tcpClientActionProvider;
	}

	private String getString(int id) {
		return BaseApplication.getInstance().getString(id);
	}

	/**
	 * Returns the session to its pre-login state. The notification service is stopped and
	 * myTable's game state is reset before the table reference is dropped. Listeners, the
	 * tournament and the decoder are kept. clearInvites notifies invitation listeners only if
	 * invites were pending.
	 */
	void resetState() {
		myPid = 0;
		me = null;
		hideServiceNotification();
		if (myTable != null) {
			myTable.resetGameState();
			myTable = null;
		}
		bTickAllow = false;
		rcLeft = 0;
		rcTimeLeft = 0;
		trid = 0;
		players.clear();
		lobbyChatLines.clear();
		tables.clear();
		playersListVersion = 0;
		messagesListVersion = 0;
		tablesListVersion = 0;
		lastActivity = PlayerListActivity.UNKNOWN;
		lastPlayer = null;
		doNotDisturb = false;
		clearInvites();
	}

	/**
	 * Records the pid the server gave the user and the number of reconnections left; must precede
	 * joinPlayer for the user's own record.
	 */
	void setIAm(int iAmPid, int rcLeft) {
		Log.d("I am recieved, my pid = " + iAmPid);
		myPid = iAmPid;
		this.rcLeft = rcLeft;
	}

	/**
	 * A null player is ignored. For the user's own pid, current-player listeners fire before the
	 * map entry is written. Inside the callback getCurrentPlayer already returns the new record,
	 * but getPlayer(pid) and getPlayersList still show the old state.
	 */
	void joinPlayer(Player player) {
		if (player == null) {
			return;
		}

		if (player.getPid() == myPid) {
			me = player;
			for (OnCurrentPlayerChangeListener listener : currentPlayerListeners) {
				listener.onCurrentPlayerChange();
			}
		}
		players.put(player.getPid(), player);
		playersListVersion++;

		lastActivity = PlayerListActivity.PLAYER_JOINED;
		lastPlayer = player;
	}

	/**
	 * An unknown pid returns without touching the version or lastActivity. Only the lobby map is
	 * changed here; table seats are cleared separately by tablePlayerLeft.
	 */
	void leavePlayer(int pid, int reason) {
		Player player = players.get(pid);
		if (player == null) {
			return;
		}
		players.remove(pid);
		playersListVersion++;

		lastActivity = PlayerListActivity.PLAYER_LEFT;
		lastPlayer = player;
	}

	/**
	 * Creates the table through the model factory on first sight, tagged with this connection's
	 * id. For a known tid it only replaces the options. The version is bumped in both cases.
	 */
	void joinTable(int tid, TableOptions opt) {
		BaseTable table = tables.get(tid);
		Log.d("DataProvider.joinTable");
		if (table == null) {
			table = AbstractModelFactory.getInstance().createTable(
					tcpClient.getId(), tid, opt);
			tables.put(tid, table);
		} else {
			table.setOpt(opt);
		}

		// The warning is posted only when the user holds a seat at this full table, where changed
		// options affect a game in progress.
		if (me != null && table != null && me.isMyTable(table)
				&& table.isAllPlaying() && me.isPlaying(table)) {
			Messenger.MessageBuilder mb = new Messenger.MessageBuilder();
			mb.setTitle(getString(R.string.MB_WARNING));
			mb.setMessage(getString(R.string.TABLE_OPTIONS_CHANGED));

			Messenger.getInstance().postMessage(mb.create(), false);
		}
		tablesListVersion++;
	}

	void tableOwnerChanged(int tid, int pid) {
		if (tid < 0 || pid < 0) {
			Log.w("Error on tableOwnerChanged: invalid params: " + tid + ", "
					+ pid);
			return;
		}

		BaseTable table = tables.get(tid);
		if (table == null) {
			Log.w("Error on tableOwnerChanged: table doesn't exist: " + tid
					+ ", " + pid);
			return;
		}

		Player player = players.get(pid);
		if (player == null) {
			Log.w("Error on tableOwnerChanged: player doesn't exist: " + tid
					+ ", " + pid);
			return;
		}

		table.setOwner(pid);
		tablesListVersion++;
	}

	/**
	 * Seats a known player at seat toNum of a known table. Negative ids and unknown table or
	 * player are logged and dropped before any state changes. For the local user it also makes the
	 * table myTable, announces the join and may open the game screen.
	 */
	void tablePlayerJoined(int tid, int pid, int toNum) {
		if (tid < 0 || pid < 0) {
			Log.w("Error on tablePlayerJoined: invalid params: " + tid + ", "
					+ pid);
			return;
		}

		BaseTable table = tables.get(tid);
		if (table == null) {
			Log.w("Error on tablePlayerJoined: table doesn't exist: " + tid
					+ ", " + pid);
			return;
		}

		Player player = players.get(pid);
		if (player == null) {
			Log.w("Error on tablePlayerJoined: player doesn't exist: " + tid
					+ ", " + pid);
			return;
		}

		boolean isWatcher = false;
		boolean isBecomingPlayer = false;
		// Looks for a seat the player already holds. A seat below GAME_PLAYERS means the player is
		// already a contender and the seat is kept. A seat from GAME_PLAYERS up to MAX_PLAYERS is
		// a watcher seat and is emptied, so a watcher taking a play seat is not listed twice.
		for (int aTabNum = 0; aTabNum < BaseTable.MAX_PLAYERS; aTabNum++) {
			Player temp = table.getPlayer(aTabNum);

			if (temp != null && temp == player) {
				if (aTabNum < BaseTable.GAME_PLAYERS) {
					isWatcher = false;
					isBecomingPlayer = true;
				} else {
					isWatcher = true;
					table.setPlayer(aTabNum, null);
				}
				break;
			}
		}

		if (!player.isMyTable(table)) {
			player.setTable(table);
		}
		// toNum is not range-checked here; it goes to setPlayer as received.
		table.setPlayer(toNum, player);

		// Once a play seat is filled and the table is full, a pending invitation to it can no
		// longer be used, so it is withdrawn.
		if (toNum >= 0 && toNum < BaseTable.GAME_PLAYERS
				&& table.isAllPlaying()) {
			removeInvite(table);
		}
		// The join message goes to this table's own chat via its tid. onJoinFinished hides the
		// progress dialog shown by joinTable or acceptInvite, whether or not the game screen is
		// opened.
		if (player == me) {
			Log.d("I'm joining table: " + table.tid);
			myTable = table;
			showMessage(String.format("%s <%s>.", BaseApplication
					.getInstance().getString(R.string.TABLE_JOINED), table
					.getTableNumber()), table.getTid(), 0);

			// only open the game screen when we were not seated at this table yet
			if (!isWatcher && !isBecomingPlayer) {
				Log.d(getClass().getSimpleName(),
						"Launching game activity from DataProvider, tablePlayerJoined");

				// The game state learns of the join before the activity starts, so the screen
				// finds it already prepared.
				myTable.getGameState().onPlayerJoined(me);
				myTable.getGameState().onStartOpenGame();

				Intent intent = new Intent(BaseActivity.getCurrentActivity(),
						AbstractGameFactory.getInstance()
								.getGameActivityClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				BaseActivity.getCurrentActivity().startActivity(intent);

				// Only reached on a fresh join, so moving from a watcher seat to a play seat
				// leaves any running notification as it was.
				showServiceNotification(myTable);
			}
			onJoinFinished();
		}

		// A bell sounds when someone else joins the table where the user holds a play seat; the
		// user's own join is silent.
		if (me != null && me.isMyTable(table) && me.isPlaying(table)) {
			if (player != me) {
				SoundEngine.getInstance().playSound(SoundEngine.Sound.BELL,
						SoundEngine.Category.JOIN_TABLE);
			}

		}

		tablesListVersion++;
	}

	/**
	 * Passes the table number, whether the user is at that table, and the connection id to
	 * NotificationService. On Android O and later the intent is built but no service is started.
	 * me must be non-null here.
	 */
	private void showServiceNotification(BaseTable table) {
		int tcpId = table.getTcpConnection();

		Context context = BaseApplication.getInstance()
				.getApplicationContext();
		final Intent intent = new Intent(context, NotificationService.class);
		intent.putExtra("table_num",
				table.getTableNumber());
		intent.putExtra("is_player",
				me.isMyTable(table));
		intent.putExtra("tcp_id", tcpId);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			context.startService(intent);
		}
	}

	/**
	 * Stopping a service that is not running has no effect, so this is called unconditionally from
	 * resetState and leaveTable.
	 */
	private void hideServiceNotification() {
		Context context = BaseApplication.getInstance()
				.getApplicationContext();
		context.stopService(new Intent(context, NotificationService.class));
	}

	/**
	 * Removes a player from a table seat and, when the table becomes empty, drops the table and
	 * its invitation. If the leaving player is the user, it also returns the app to the main hall
	 * and clears myTable.
	 */
	public void tablePlayerLeft(int tid, int pid, int fromNum,
			boolean showMessage) {
		BaseTable table;
		Player player;

		if (tid < 0 || pid < 0) {
			Log.w("Error on tablePlayerLeft: invalid params: " + tid + ", "
					+ pid);
			return;
		}

		table = tables.get(tid);
		if (table == null) {
			Log.w("Error on tablePlayerLeft: table doesn't exist: " + tid + ", "
					+ pid);
			return;
		}

		player = players.get(pid);
		if (player == null) {
			Log.w("Error on tablePlayerLeft: player doesn't exist: " + tid
					+ ", " + pid);
			return;
		}

		// A valid fromNum decides who left: the occupant of that seat replaces the pid lookup.
		// With fromNum -1 the seat is looked up from the player instead, for example fromNum =
		// player.getSeat(table).
		if (fromNum >= 0 && fromNum < BaseTable.MAX_PLAYERS) {
			player = table.getPlayer(fromNum);
		} else {
			fromNum = player.getSeat(table);
		}

		if (player == null) {
			Log.w("Error on tablePlayerLeft: "
					+ "cannot find the player who left the table: " + tid + ", "
					+ pid);
			return;
		}

		// Own-leave path. It mirrors leaveTable's local cleanup but sends nothing to the server,
		// and it returns early if myTable is already null.
		if (player == me && me.isMyTable(table)) {
			if (myTable == null) {
				return;
			}
			Log.d("DataProvider.tablePlayerLeft; myTable and me leaving");
			final Intent intent = new Intent(
					BaseApplication.getInstance(), NotificationService.class);

			BaseApplication.getInstance().stopService(intent);

			this.showMessage(String.format(
					"%s <%s>.",
					BaseApplication.getInstance().getString(
							R.string.TABLE_YOU_LEFT),
					myTable.getTableNumber()), IN_ALL, 0);

			final Intent backToMain = new Intent(
					BaseActivity.getCurrentActivity(), MainHallActivity.class);
			backToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			BaseActivity.getCurrentActivity().startActivity(backToMain);

			// The seat must be emptied before hasPlayers is asked, so that a table the user leaves
			// alone counts as empty.
			int seat = me.getSeat(myTable);
			me.setTable(null);
			if (seat >= 0 && seat < BaseTable.MAX_PLAYERS) {
				myTable.setPlayer(seat, null);
			}

			// The table is forgotten when nobody is left or when it is a phantom table. Its
			// invitation is withdrawn first so listeners stop offering it.
			boolean getRidofTable = false;
			if (!myTable.hasPlayers()) {
				getRidofTable = true;
			}
			if (myTable.isPhantomTable()) {
				getRidofTable = true;
			}
			if (getRidofTable) {
				removeInvite(myTable);
				tables.remove(myTable.getTid());
			}

			// The game state is reset while myTable still points at the table; after this, game
			// events for that tid are rejected.
			myTable.resetGameState();
			myTable = null;
			tablesListVersion++;
			return;
		}

		// Another player left the user's table. Humans get a chat line naming their role, where
		// seats below GAME_PLAYERS count as player and others as watcher, and the game state is
		// told an opponent left.
		if (player != me && me.isMyTable(table)) {
			if (!player.isBotPlayer()) {
				String watcher = BaseApplication.getInstance().getString(
						R.string.MB_WATCHER);
				String contender = BaseApplication.getInstance().getString(
						R.string.MB_PLAYER);

				String role;
				if (fromNum >= 0 && fromNum < BaseTable.GAME_PLAYERS) {
					role = contender;
				} else {
					role = watcher;
				}

				String leftBorderStarter = "> ";
				String leftBoardPhrase = BaseApplication.getInstance()
						.getString(R.string.MB_LEFTBOARD);
				String message = String.format("%s%s (%s) %s",
						leftBorderStarter, player.getName(), role,
						leftBoardPhrase);
				showMessage(message, table.getTid(), 0);

				myTable.getGameState().opponentLeftTable();
			} else {
				// Returning here also skips the seat clearing, table removal and version bump
				// below, so the phantom bot stays seated.
				if (player.isPhantomBot() && !showMessage) {
					// phantom bots leave silently unless told otherwise
					return;
				}
			}
		}

		player.setTable(null);
		if (fromNum >= 0 && fromNum < BaseTable.MAX_PLAYERS) {
			table.setPlayer(fromNum, null);
		}

		// The last occupant leaving makes the table vanish from the list and from pending
		// invitations.
		if (!table.hasPlayers()) {
			removeInvite(table);
			tables.remove(tid);
		}
		tablesListVersion++;
	}

	/**
	 * Lobby chat only; table chat is kept by each BaseTable.
	 */
	private void chatLineReceived(ChatLine chatLine) {
		lobbyChatLines.add(chatLine);
		messagesListVersion++;
	}

	public void showMessage(String message, int tid, int color) {
		this.showMessage(-1, -1, null, 0, message, tid, color);

	}

	public void showMessage(String player, int playercolor, String message,
			int tid, int color) {
		this.showMessage(-1, -1, player, playercolor, message, tid, color);
	}

	/**
	 * Routes a chat line by tid. IN_ALL (-4) goes to the lobby only, IN_BOTH (-3) to the user's
	 * current table if any plus the lobby, and IN_TBL (-2) to that table only. Any other value is
	 * treated as a table id.
	 */
	public void showMessage(int pid, int receiverPid, String player, int playercolor,
			String message, int tid, int color) {
		ChatLine aChatLine = new ChatLine(pid, receiverPid, player, playercolor,
				message, color);
		switch (tid) {

		case IN_ALL:

			chatLineReceived(aChatLine);
			break;

		case IN_BOTH:
			if (me.getTable() != null) {
				me.getTable().chatLineReceived(aChatLine);
			}
			chatLineReceived(aChatLine);
			break;

		case IN_TBL:
			if (me.getTable() != null) {
				me.getTable().chatLineReceived(aChatLine);
			}
			break;

		// A table line is dropped when the tid is unknown. It is also dropped when the user holds
		// a player role and the "disallowChatMessagesPref" preference is on; watchers always
		// receive it.
		default:
			BaseTable table = tables.get(tid);
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(BaseApplication.getInstance());
			if (table != null
					&& (me.isNotPlayer() || !sharedPrefs.getBoolean(
							"disallowChatMessagesPref", false))) {
				table.chatLineReceived(aChatLine);
			}
			break;
		}
	}

	// Decodes a color string and forces a fully opaque alpha component.
	private static int parseColor(String color) {
		// Integer.decode accepts forms such as "0x00ff00", "#00ff00" or decimal. OR-ing in
		// 0xff000000 turns "0x00ff00" into 0xff00ff00. A string that is not a number throws
		// NumberFormatException to the caller.
		int parsedColor = Integer.decode(color).intValue();
		return (parsedColor | 0xff000000);
	}

	/**
	 * Returns the message unchanged for game id 9 or an English locale. Otherwise the first
	 * pattern that both matches and formats without an exception supplies the localized text. A
	 * pattern whose formatting throws is logged and the next one is tried. With no match the
	 * original text is returned.
	 */
	private String localizeChatText(String message) {
		if (Game.getInstance().getGameId() == 9) {
			return message;
		}
		if (!shouldAttemptToLocalize) {
			return message;
		}

		Log.d("Trying to localize chat message: " + message);

		for (LocalizableMessage lm : LocalizableMessage.values()) {
			if (lm.matches(message)) {
				try {
					return lm.localize(message);
				} catch (Exception e) {
					if (Log.LOG_ENABLED) {
						Log.e("Cannot localize " + message);
						e.printStackTrace();
					}
				}
			}
		}

		Log.w("Cannot localize chat message: " + message);

		return message;
	}

	/**
	 * Turns one server chat event into chat lines. An unknown status byte is logged and dropped.
	 * The colour string is parsed before the type switch, so it is needed for every type,
	 * including COMMAND, which shows nothing.
	 */
	void gotChatMessage(byte status, int pid, int receiverPid, int tid,
			String message, String colorStr) {
		Player player;
		String playerText;

		if (MessageType.fromByte(status) == null) {
			Log.e("Unknown chat message type: " + status);
			return;
		}
		Log.d("Recieved chat messag of type "
				+ MessageType.fromByte(status).toString() + ": " + message);

		int color = parseColor(colorStr);
		switch (MessageType.fromByte(status)) {
		case ALL:
			// Lobby broadcast. Muted or unknown senders are dropped, and money players' names are
			// drawn blue while others are black.
			player = players.get(pid);
			if (player != null && !player.isMuted()) {
				playerText = String.format("%s%s: %s", "> ", BaseApplication
						.getInstance().getString(R.string.chat_target_all),
						message);
				int playerColor = player.isMoneyPlayer() ? Color.BLUE
						: Color.BLACK;

				showMessage(player.getName(), playerColor, playerText,
						IN_ALL, color);

				// send chat message to tables of this tournament
				boolean isTournamentMessage;
				if (sessionTournament != null) {
					isTournamentMessage = true;
				} else {
					isTournamentMessage = false;
				}
				// A TD's lobby message during a tournament re-enters this method once per table as
				// a TABLE message. Each copy then passes the TABLE branch's mute check and
				// localization. The loop runs over a copy of the table collection.
				if (isTournamentMessage && player.isTD()) {
					// messages from the TD are also pushed to every table
					for (BaseTable table : new ArrayList<BaseTable>(tables
							.values())) {
						if (isTournamentMessage) {
							gotChatMessage(
									(byte) MessageType.TABLE.value,
									pid, // sender
									receiverPid,
									table.tid, // target
									message, colorStr);
						}
					}
				}
			}

			break;
		// For games other than id 9, only system lines starting with "Hi ", "Reconnection " or
		// "You" are shown. The prefix check guarantees that a "TIP OF THE DAY:" marker sits at
		// index 3 or later. Cutting at index-1 also drops the character before it, so "Hi Ann. TIP
		// OF THE DAY: x" becomes "Hi Ann.".
		case GOD:
			if (Game.getInstance().getGameId() != 9
					&& !(message.startsWith("Hi ")
							|| message.startsWith("Reconnection ") || message
								.startsWith("You"))) {
				break;
			}
			if (Game.getInstance().getGameId() != 9) {
				int tipOfTheDayStart = message.indexOf("TIP OF THE DAY:");
				if (tipOfTheDayStart != -1) {
					message = message.substring(0, tipOfTheDayStart - 1);
				}
			}
			message = localizeChatText(message);
			playerText = String.format("%s%s", "> ", message);
			showMessage(playerText, IN_BOTH, color);
			break;
		// INFO lines are localized and go only to the current table's chat, with no prefix.
		case INFO:
			message = localizeChatText(message);
			playerText = String.format("%s", message);
			showMessage(playerText, IN_TBL, color);
			break;
		// Private message from another player. It is shown in both chats with the user as receiver
		// and is not localized.
		case INDIV:
			player = players.get(pid);
			if (player != null && !player.isMuted()) {
				playerText = String.format(": %s", message);
				int playerColor = player.isMoneyPlayer() ? Color.BLUE
						: Color.BLACK;
				showMessage(pid, myPid, player.getName(), playerColor,
						playerText, IN_BOTH, color);
			}
			break;
		// Table chat; the line goes to the chat of the given tid, subject to the routing rules in
		// showMessage.
		case TABLE:
			player = players.get(pid);
			if (player != null && !player.isMuted()) {
				message = localizeChatText(message);
				playerText = String.format("%s %s", "> ", message);
				int playerColor = player.isMoneyPlayer() ? Color.BLUE
						: Color.BLACK;
				showMessage(pid, receiverPid, player.getName(), playerColor,
						playerText, tid, color);
			}
			break;
		case YOU:
			int chatType;
			// without an explicit target: both chats when it echoes a private
			// message, lobby only otherwise
			if (tid < 0) {
				if (receiverPid != -1) {
					chatType = IN_BOTH;
				} else {
					chatType = IN_ALL;
				}
			} else {
				chatType = tid;
			}
			playerText = String.format(": %s", message);
			// Echo of the user's own message, so me must already be set.
			int playerColor = me.isMoneyPlayer() ? Color.BLUE : Color.BLACK;
			showMessage(myPid, receiverPid, me.getName(), playerColor, playerText,
					chatType, color);
			break;
		case COMMAND:
			break;
		default:
			// all possible cases are handled
			break;
		}
	}

	/**
	 * A negative or unknown pid is logged and ignored; the player list version is not bumped for
	 * stat changes.
	 */
	void updatePlayerStat(int pid, Player.Stat stat) {
		Player player;

		if (pid < 0) {
			Log.e("Cannot update stat: invalid player " + pid);
			return;
		}

		player = players.get(pid);
		if (player == null) {
			Log.e("Cannot update stat: player does not exist " + pid);
			return;
		}

		player.setStatistics(stat);
	}

	/**
	 * Decodes image bytes into a Bitmap and stores it under the size given by avaSize. Only a
	 * successful decode bumps the player list version.
	 */
	void updatePlayerAvatar(int pid, int avaSize, byte[] buffer) {
		Bitmap avatar;
		Player player;

		player = players.get(pid);
		if (player == null) {
			Log.w("Cannot update avatar: cannot find player " + pid);
			return;
		}

		// BitmapFactory returns null for bytes it cannot decode, so setDensity then throws. The
		// catch turns that, like a null buffer, into a logged skip.
		try {
			avatar = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			avatar.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		} catch (Exception e) {
			if (Log.LOG_ENABLED) {
				Log.w("Cannot update avatar: cannot decode avatar for player "
						+ pid);
				e.printStackTrace();
			}
			return;
		}

		player.setAvatar(Player.AvatarSize.fromInt(avaSize), avatar);
		playersListVersion++;

		return;
	}

	/**
	 * Applies an alive-state byte to a known player; unknown pids are ignored.
	 */
	void gotAliveMode(int pid, byte mode) {
		Player player;

		player = players.get(pid);
		if (player == null) {
			return;
		}
		AliveMode aliveMode = AliveMode.fromByte(mode);

		switch (aliveMode) {
		case NORMAL:
			// A NORMAL ping for the user's own pid is echoed back to the server with the same
			// byte; for other players it changes nothing.
			if (pid == myPid) {
				tcpClientActionProvider.sendAlive(mode);
			}
			break;

		case SLEEP:
		case WAKEUP:
			player.setAway(aliveMode == AliveMode.SLEEP);
			playersListVersion++;
			break;

		// BOT marks the player and returns without bumping the player list version, unlike SLEEP
		// and WAKEUP.
		case BOT:
			player.setBot(true);
			return;

		default:
			// all possible cases are handled
			break;
		}

		return;
	}

	/**
	 * Processes an invitation event for a known table. The checks run in order: do-not-disturb
	 * auto-decline, then the free-only mode filter, then the per-type handling. A DECLINE in
	 * do-not-disturb mode is not answered, so two clients cannot trade declines forever.
	 */
	void gotInvite(int tid, InviteType inviteType) {
		BaseTable table;

		if (tid < 0) {
			Log.w("Error on gotInvite: invalid params: " + tid);
			return;
		}

		table = tables.get(tid);
		if (table == null) {
			Log.w("Error on gotInvite: table doesn't exist: " + tid);
			return;
		}

		if (doNotDisturb && inviteType != InviteType.DECLINE) {
			// send that we decline invitation
			tcpClientActionProvider.sendInvite(table.getOwner(), tid,
					InviteType.DECLINE);
			return;
		}
		// In free-only mode invitations to paid tables are dropped silently, without a decline
		// being sent.
		if (Mode.getCurrentMode() == Mode.ONLY_FREE && table.getOpt().cost != 0) {
			return;
		}

		switch (inviteType) {
		case DECLINE:
			String msg = BaseApplication
					.getInstance()
					.getString(R.string.chat_your_invitation_declined);
			showMessage(msg, tid, 0);
			break;
		case IND:
		case ALL:
		case SIMILAR:
			// A full table cannot be joined, so its invitation is not stored.
			if (table.isAllPlaying()) {
				return;
			}
			// When the user is already at this table or holds a play seat elsewhere, only
			// individual (IND) invitations get through. ALL and SIMILAR broadcasts are dropped.
			if (me.isMyTable(table) || !me.isNotPlayer()) {
				if (inviteType != InviteType.IND) {
					return;
				}
			}
			addInvite(table);
			// Broadcast invitations from a known, non-ignored owner are also announced in the
			// lobby chat under the owner's name.
			if (inviteType == InviteType.ALL && table.getOwner() > -1) {

				Player player = players.get(table.getOwner());
				if (player != null && !player.isIgnored()) {

					String info = String
							.format(">>%s: %s <%s>.",
									BaseApplication
											.getInstance()
											.getString(
													R.string.chat_target_all),
									BaseApplication
											.getInstance()
											.getString(
													R.string.chat_you_are_invited),
									table.getTableNumber()

									);

					showMessage(player.getName(),
							player.isMoneyPlayer() ? Color.BLUE : Color.BLACK,
							info, IN_ALL, 0);
				}
			}

			SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO,
					SoundEngine.Category.INVITATION);

			break;
		}
	}

	/**
	 * Builds and posts the result of a two-sided game for the user's table. Events for other
	 * tables, unknown players or players not at the table are dropped. An unknown action or reason
	 * is logged, and its line is simply left out of the text.
	 */
	void gotWin(int tid, int pid, int action, int reason) {
		BaseTable table;
		Player player;
		StringBuilder sb;
		String title;
		String text;

		if (tid < 0 || pid < 0) {
			Log.w("Error on gotWin: invalid params: " + tid + ", " + pid);
			return;
		}

		table = tables.get(tid);
		if (table == null) {
			Log.w("Error on gotWin: table doesn't exist: " + tid + ", " + pid);
			return;
		}

		if (table != myTable) {
			return;
		}
		player = players.get(pid);

		if (player == null) {
			Log.w("Error on gotWin: player doesn't exist: " + tid + ", " + pid);
			return;
		}

		if (!player.isMyTable(table)) {
			Log.w("Error on gotWin: player is not playing on the table: " + tid
					+ ", " + pid);
			return;
		}

		WinAction winAction = WinAction.fromValue(action);
		WinReason winReason = WinReason.fromValue(reason);

		if (winAction == null) {
			Log.w("Unknown win action: " + action);
		}

		if (winReason == null) {
			Log.w("Unknown win reason: " + reason);
		}

		sb = new StringBuilder();

		if (winAction != null) {
			switch (winAction) {
			case WIN:
				if (player.getPid() == myPid) {
					sb.append(this.getString(R.string.you));
				} else {
					sb.append(player.getName());
				}
				sb.append(this.getString(R.string.MB_WON).toLowerCase());
				sb.append('.');
				break;

			case LOST:
				if (player.getPid() == myPid) {
					sb.append(this.getString(R.string.you));
				} else {
					sb.append(player.getName());
				}
				sb.append(this.getString(R.string.MB_LOST).toLowerCase());
				sb.append('.');
				break;

			case DRAW_OK:
				sb.append(this.getString(R.string.MB_DRAW));
				sb.append('.');
				break;

			case LEAVE:
				break;

			default:
				// all possible actions are handled
				break;
			}
		}

		if (winReason != null) {
			sb.append('\n');
			sb.append(this.getString(R.string.MB_REASON));
			sb.append(' ');

			switch (winReason) {
			// Works out who walked away from the winner and loser. If another player won, or the
			// user lost, the user is the one who left. For example, action WIN for an opponent's
			// pid with reason LEAVE yields the "you left" text.
			case LEAVE:
				if (winAction == WinAction.WIN && player.getPid() != me.getPid()
						|| winAction == WinAction.LOST
						&& player.getPid() == me.getPid()) {
					sb.append(this.getString(R.string.TABLE_YOU_LEFT));
				} else {
					sb.append(this.getString(R.string.TABLE_OPPONENT_LEFT));
				}
				break;

			case RESIGN:
				sb.append(getString(R.string.MB_RESIGN));
				break;

			case CHECK_TIME:
				sb.append(getString(R.string.MB_TIME));
				break;

			// Time with no mating
			case CHECK_TIME_DR:
				sb.append(getString(R.string.MB_TIME));
				sb.append(",\n");
				sb.append(getString(R.string.MB_NO_MATING));
				break;

			case STALEMATE:
				sb.append(this.getString(R.string.MB_DRAW));
				break;

			default:
				// all possible reasons are handled
				break;
			}
		}

		// A named player's loss counts as the user's win. For example, LOST for the opponent's pid
		// makes isMyWin true, and so does WIN for the user's own pid.
		boolean isMyWin = (winAction == WinAction.WIN && player == me)
				|| (winAction == WinAction.LOST && player != me);

		// A win by a seated player at a free table adds the free-win note and a coin sound. Any
		// seated win, free or paid, also counts as a significant event for the rating prompt.
		boolean isFreeWin = false;
		if (me.isPlaying(table) && isMyWin) {
			if (table.getOpt().cost == 0) {
				sb.append('\n');
				sb.append('\n');
				sb.append(this.getString(R.string.PLAY_FREE_WIN));
				SoundEngine.getInstance().playSound(SoundEngine.Sound.COIN,
						SoundEngine.Category.GLOBAL);
				isFreeWin = true;
			}
			new Appirater(BaseActivity.getCurrentActivity())
					.userDidSignificantEvent(false);
		}

		// A share object is built only for the user's own wins; otherwise it stays null and no
		// Share button is offered.
		Sharing.SharingObject shareResults = null;

		if (isMyWin) {
			shareResults = Sharing.createSharingObject(table.getGameState());
		}

		// Free-table result for a seated non-money player. In Mode.FULL it becomes a
		// FreeWinMessage that also promotes tickets. Otherwise it is a dialog with OK, plus Share
		// for the user's wins.
		if (me.isPlaying(table) && table.getOpt().cost == 0
				&& !me.isMoneyPlayer()) {

			// On a loss, the title names whichever of seats 0 and 1 is not the user.
			title = (isMyWin) ? String.format("%s%s!", this.getString(R.string.you),
					this.getString(R.string.MB_WON)) : String.format("%s%s", ((table.players[0]
							.getPid() == me.getPid()) ? table.players[1]
					: ((table.players[1].getPid() == me.getPid()) ? table.players[0]
							: null)).getName(),
					this.getString(R.string.MB_WON).toLowerCase());

			text = (isMyWin) ? this.getString(R.string.PLAY_MY_FREE_WIN) : this.getString(R.string.PLAY_HIS_FREE_WIN);
			if (Mode.getCurrentMode() == Mode.FULL) {
				text += "\n\n" + getString(R.string.PLAY_GET_TICKETS);

				Messenger.FreeWinMessage message = new Messenger.FreeWinMessage(title, text,
						shareResults);
				Messenger.getInstance().postMessage(message);
			} else {
				Messenger.MessageBuilder mb = new Messenger.MessageBuilder();
				mb.setTitle(title);
				mb.setMessage(text);
				mb.addOption(getString(R.string.ok), null);
				if (isMyWin) {

					final Sharing.SharingObject sharingObject = shareResults;
					mb.addOption(getString(R.string.share_button_title),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Sharing.shareGameResults(sharingObject);
								}
							});
				}
				Messenger.getInstance().postMessage(mb.create());
			}

		} else if (isMyWin && !isFreeWin) {
			// Paid-table win, or a free win by a money player: the coin sound plays, unless the
			// free-win step already played it. The full result text is posted as a
			// TicketWinMessage.
			SoundEngine.getInstance()
					.playSound(SoundEngine.Sound.COIN, SoundEngine.Category.GLOBAL);
			Messenger.TicketWinMessage message = new Messenger.TicketWinMessage(
					this.getString(R.string.MB_RESULTSOF), sb.toString(),
					shareResults);

			Messenger.getInstance().postMessage(message, false);
		} else if (winAction != WinAction.LEAVE) {
			Messenger.MessageBuilder mb = new Messenger.MessageBuilder();
			mb.setTitle(this.getString(R.string.MB_RESULTSOF));
			mb.setMessage(sb.toString());
			if (isFreeWin) {
				mb.addOption(getString(R.string.ok), null);
				mb.addOption(getString(R.string.buy_tickets),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								BaseGameActivity
										.buyTickets(BaseActivity
												.getCurrentActivity());
							}
						});
			}
			if (isMyWin) {

				final Sharing.SharingObject sharingObject = shareResults;
				mb.addOption(getString(R.string.share_button_title),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Sharing.shareGameResults(sharingObject);
							}
						});
			}
			Messenger.Message msg = mb.create();
			// OK, Buy tickets and Share are all present only when isFreeWin is set, which implies
			// isMyWin. Exactly three options therefore means that case, and it gets the
			// three-button layout.
			if (msg.options.size() == 3) {
				msg.threeButtons = true;
			}
			Messenger.getInstance().postMessage(msg, false);
		}
	}

	/**
	 * Variant of gotWin that takes a list of pids, for example several winners. Every pid is
	 * checked up front so the later loops can call methods on players.get(pid) without null
	 * checks. One bad pid aborts the whole event.
	 */
	void gotWin2(int tid, byte action, short[] players_pid, int reason) {
		BaseTable table;
		Player player;
		StringBuilder sb;
		String title;

		if (tid < 0) {
			Log.w("Error on gotWin2: invalid params: " + tid);
			return;
		}

		table = tables.get(tid);
		if (table == null) {
			Log.w("Error on gotWin2: table doesn't exist: " + tid);
			return;
		}

		if (table != myTable) {
			return;
		}
		for (short pid : players_pid) {
			if (pid < 0) {
				Log.w("Error on gotWin2: invalid params winner: " + pid);
				return;
			}
			player = players.get((int) pid);

			if (player == null) {
				Log.w("Error on gotWin2: player doesn't exist: " + tid + ", "
						+ pid);
				return;
			}
			if (!player.isMyTable(table)) {
				Log.w("Error on gotWin2: player is not playing on the table: "
						+ tid + ", " + pid);
				return;
			}
		}

		WinAction winAction = WinAction.fromValue(action);
		WinReason winReason = WinReason.fromValue(reason);
		if (winAction == null) {
			Log.w("Unknown win action: " + action);
		}
		if (winReason == null) {
			Log.w("Unknown win reason: " + reason);
		}

		sb = new StringBuilder();
		if (winAction != null) {
			switch (winAction) {
			case WIN:

				// Joins the names with commas and removes the trailing one. For example, the user
				// plus "Bob" gives "you,Bob" followed by the lowercase won text.
				for (short pid : players_pid) {
					player = players.get((int) pid);
					if (player.getPid() == myPid) {
						sb.append(this.getString(R.string.you));
					} else {
						sb.append(player.getName());
					}
					sb.append(',');
				}
				sb.deleteCharAt(sb.lastIndexOf(","));
				sb.append(this.getString(R.string.MB_WON).toLowerCase());
				sb.append('.');
				break;

			case LOST:
				for (short pid : players_pid) {
					player = players.get((int) pid);
					if (player.getPid() == myPid) {
						sb.append(this.getString(R.string.you));
					} else {
						sb.append(player.getName());
					}
					sb.append(',');
				}
				sb.deleteCharAt(sb.lastIndexOf(","));
				sb.append(this.getString(R.string.MB_LOST).toLowerCase());
				sb.append('.');
				break;

			case DRAW_OK:
				sb.append(getString(R.string.MB_DRAW));
				sb.append('.');
				break;

			default:
				// all possible actions are handled
				break;
			}
		}

		if (winReason != null) {
			sb.append('\n');
			sb.append(this.getString(R.string.MB_REASON));
			sb.append(' ');

			switch (winReason) {
			case LEAVE:

				// Appends one left phrase per listed pid, using the same who-left rule as gotWin.
				for (short pid : players_pid) {
					player = players.get((int) pid);

					if (winAction == WinAction.WIN && player.getPid() != me.getPid() || winAction == WinAction.LOST && player.getPid() == me.getPid()) {

						sb.append(this.getString(R.string.TABLE_YOU_LEFT));
					} else {
						sb.append(this.getString(R.string.TABLE_OPPONENT_LEFT));
					}
				}
				break;

			case RESIGN:
				sb.append(this.getString(R.string.MB_RESIGN));
				break;

			case CHECK_TIME:
				sb.append(getString(R.string.MB_TIME));
				break;

			case CHECK_TIME_DR:
				sb.append(this.getString(R.string.MB_TIME));
				sb.append(",\n");
				sb.append(this.getString(R.string.MB_NO_MATING));
				break;

			case STALEMATE:
				sb.append(this.getString(R.string.MB_DRAW));
				break;

			default:
				// all possible reasons are handled
				break;
			}
		}

		// The user wins if any listed pid gives a win under gotWin's rule. The loop stops at the
		// first such pid.
		boolean isMyWin = false;
		for (short pid : players_pid) {
			player = players.get((int) pid);
			isMyWin = (winAction == WinAction.WIN && player == me)
					|| (winAction == WinAction.LOST && player != me);
			if (isMyWin) {
				break;
			}
		}

		boolean isFreeWin = false;
		if (me.isPlaying(table) && isMyWin) {
			if (table.getOpt().cost == 0) {
				sb.append('\n');
				sb.append('\n');
				sb.append(this.getString(R.string.PLAY_FREE_WIN));
				SoundEngine.getInstance().playSound(SoundEngine.Sound.COIN,
						SoundEngine.Category.GLOBAL);
				isFreeWin = true;
			}
			new Appirater(BaseActivity.getCurrentActivity())
					.userDidSignificantEvent(false);
		}

		Sharing.SharingObject shareResults = null;

		// The share object comes from the helper class BaseApplication supplies, instantiated by
		// reflection. If instantiation fails, the stack trace is printed and shareResults stays
		// null.
		if (isMyWin) {
			try {
				shareResults = BaseApplication.getInstance()
						.getSharingHelperClass().newInstance()
						.createSharingObject(me, table.getGameState());
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		if (me.isPlaying(table) && table.getOpt().cost == 0
				&& !me.isMoneyPlayer()) {

			StringBuilder text = new StringBuilder();
			StringBuilder winners = new StringBuilder();

			for (short pid : players_pid) {
				player = players.get((int) pid);
				if (player.getPid() == myPid) {
					winners.append(this.getString(R.string.you));
				} else {
					winners.append(player.getName());
				}
				winners.append(',');
			}
			winners.deleteCharAt(winners.lastIndexOf(","));

			// For a draw the whole result text becomes the title. Otherwise the title is the
			// winner list followed by the won text, with an exclamation mark when the user is
			// among the winners.
			title = (winAction != WinAction.DRAW_OK) ? (isMyWin) ? String.format("%s%s!", winners.toString(),
					this.getString(R.string.MB_WON)) : String.format("%s%s",
					winners.toString(), this.getString(R.string.MB_WON).toLowerCase()) : String
					.format("%s", sb.toString());

			// Draws reuse the other-player free-win text, so only a real win by the user shows the
			// my-free-win text.
			text.append((winAction != WinAction.DRAW_OK) ? (isMyWin) ? this
					.getString(R.string.PLAY_MY_FREE_WIN) : this
					.getString(R.string.PLAY_HIS_FREE_WIN) : this
					.getString(R.string.PLAY_HIS_FREE_WIN));

			if (Mode.getCurrentMode() == Mode.FULL) {
				text.append("\n\n").append(this.getString(R.string.PLAY_GET_TICKETS));

				Messenger.FreeWinMessage message = new Messenger.FreeWinMessage(title,
						text.toString(), shareResults);
				Messenger.getInstance().postMessage(message);
			} else {
				Messenger.MessageBuilder mb = new Messenger.MessageBuilder();
				mb.setTitle(title);
				mb.setMessage(text.toString());
				mb.addOption(this.getString(R.string.ok), null);
				if (isMyWin) {
					final Sharing.SharingObject sharingObject = shareResults;
					mb.addOption(getString(R.string.share_button_title),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Sharing.shareGameResults(sharingObject);
								}
							});
				}
				Messenger.getInstance().postMessage(mb.create());
			}

		} else if (isMyWin && !isFreeWin) {
			SoundEngine.getInstance()
					.playSound(SoundEngine.Sound.COIN, SoundEngine.Category.GLOBAL);
			Messenger.TicketWinMessage message = new Messenger.TicketWinMessage(
					this.getString(R.string.MB_RESULTSOF), sb.toString(),
					shareResults);
			Messenger.getInstance().postMessage(message, false);
		} else if (winAction != WinAction.LEAVE) {
			Messenger.MessageBuilder mb = new Messenger.MessageBuilder();
			mb.setTitle(this.getString(R.string.MB_RESULTSOF));
			mb.setMessage(sb.toString());
			if (isFreeWin) {
				mb.addOption(this.getString(R.string.ok), null);
				mb.addOption(this.getString(R.string.buy_tickets),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								BaseGameActivity
										.buyTickets(BaseActivity
												.getCurrentActivity());
							}
						});
			}
			if (isMyWin) {
				final Sharing.SharingObject sharingObject = shareResults;
				mb.addOption(this.getString(R.string.share_button_title),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Sharing.shareGameResults(sharingObject);
							}
						});
			}
			Messenger.Message msg = mb.create();
			if (msg.options.size() == 3) {
				msg.threeButtons = true;
			}
			Messenger.getInstance().postMessage(msg, false);
		}
	}

	/**
	 * Stores the country fields of a known player and notifies every country listener; negative or
	 * unknown pids are logged and ignored.
	 */
	public void gotFingerPlayer(int pid, String country, String countryCode) {
		if (pid < 0) {
			Log.w("stat for player " + pid);
			return;
		}

		Player player = getPlayer(pid);
		if (player == null) {
			Log.w("player doesn't exist, pid=" + pid);
			return;
		}
		player.setCountry(country);
		player.setCountryCode(countryCode);

		for (CountryListener countryListener : countryListeners) {
			countryListener.countryChange();
		}
	}

	/**
	 * A lag request is answered at once with a LAG_RES that echoes the event time and uses tid -1.
	 * Other types touch only known players.
	 */
	public void gotLagMode(byte type, int pid, int tid, long eventTime) {
		if (type == TCPClient.LagMode.LAG_REQ.value) {
			tcpClientActionProvider.sendLagMode(TCPClient.LagMode.LAG_RES, pid, -1,
					eventTime);
		} else {
			Player player = players.get(pid);
			if (player != null) {
				// With a negative tid the measurement is lobby-level: it is stored on the player
				// and lag listeners are notified. For a table tid, state changes nothing here.
				if (tid >= 0) {
					BaseTable table = tables.get(tid);
					if (table == null) {
						return;
					}
					if (myPid == pid) {
					}
				} else {
					player.setLag(eventTime);
					for (LagListener lagListener : lagListeners) {
						lagListener.lagChange();
					}
				}
			}
		}
	}

	/**
	 * Forwards a game action to myTable's game state. It requires an active table, a known tid, a
	 * known action code and a player at that table. The tid is only validated; the action is
	 * delivered to myTable whatever table it names.
	 */
	void gotGame(int pid, int tid, int action, byte[] params) {
		BaseTable table;
		Player player;

		if (myTable == null) {
			Log.w("Got game, but no table is currently active: " + tid + ", "
					+ pid + ", " + action);
			return;
		}

		if (tid < 0) {
			Log.w("Error on gotGame: invalid params: " + tid + ", " + pid
					+ ", " + action);
			return;
		}

		table = tables.get(tid);
		if (table == null) {
			Log.w("Error on gotGame: table doesn't exist: " + tid + ", " + pid
					+ ", " + action);
			return;
		}

		BaseGameState.Action gameAction = BaseGameState.Action
				.fromInt(action);

		if (gameAction == null) {
			Log.w("Error on gotGame: unknown action: " + tid + ", " + pid
					+ ", " + action);
			return;
		}

		// A pid of -1 or less means the action concerns the user.
		if (pid <= -1) {
			player = me;
		} else {
			player = players.get(pid);
		}
		if (player == null || !player.isMyTable(table)) {
			Log.w("Error on gotGame: player doesn't exist or is not playing on table: "
					+ tid + ", " + pid + ", " + action);
			return;
		}

		// END and BREAK set trid to -1, and the decoder's string base becomes "-1".
		if (action == BaseGameState.Action.END.value
				|| action == BaseGameState.Action.BREAK.value) {
			trid = -1;
			decoder.setStringBase(String.format("%d", trid));
		} else if (action == BaseGameState.Action.TRNID.value) {
			try {
				String idString = new String(params, "US-ASCII");
				trid = Long.parseLong(idString);
				decoder.setStringBase(idString);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException();
			}
		}
		// Runs after the trid update, so the game state already sees the new decoder base.
		myTable.getGameState().onActionReceived(player, gameAction,
				params);
	}

	/**
	 * Passes a saved-game snapshot to the user's game state; progress for any other table is
	 * rejected.
	 */
	void gotGameProgress(byte type, int tid, byte flags, int[] score, String data) {
		BaseTable table;

		if (tid < 0) {
			Log.w("Error on gotGameProgress: invalid params: " + tid);
			return;
		}

		table = tables.get(tid);
		if (table == null) {
			Log.w("Error on gotGameProgress: table doesn't exist: " + tid);
			return;
		}

		if (table != myTable) {
			Log.w("Error on gotGameProgress: i'm not playing on table: " + tid);
			return;
		}

		if (Log.LOG_ENABLED) {
			Log.d("Game progress recieved: " + data);
		}
		if (me.isPlaying(table)) {
			if (table.isAllPlaying()) {
			}
		}

		// myTable here is the same object as table, as checked above.
		myTable.getGameState().loadGame(type, flags, score, data);

	}

	Decoder getDecoder() {
		return decoder;
	}

	/**
	 * Forwards a move for the user's table to its game state.
	 */
	void gotMove(int pid, int tid, int time, byte[] data) {
		BaseTable table;
		Player player;
		// Decoding runs before validation, so invalid events still pass through the decoder.
		String move = decoder.decode(data);

		// Negative pids are rejected except -3.
		if ((pid < 0 && pid != -3) || tid < 0) {
			Log.w("Error on gotMove: invalid params: " + tid + ", " + pid);
			return;
		}

		table = tables.get(tid);
		if (table == null) {
			Log.w("Error on gotMove: table doesn't exist: " + tid + ", " + pid);
			return;
		}

		if (table != myTable) {
			Log.w("Error on gotMove: i'm not playing on this table: " + tid
					+ ", " + pid);
			return;
		}

		// Pid -3 delivers the move with a null player.
		if (pid == -3) {
			myTable.getGameState().onMoveReceived(null, move);
			return;
		}

		player = players.get(pid);
		if (player == null) {
			Log.w("Error on gotMove: player doesn't exist: " + tid + ", " + pid);
			return;
		}
		if (!player.isMyTable(table)) {
			Log.w("Error on gotMove: player is not playing on the table: "
					+ tid + ", " + pid);
			return;
		}

		myTable.getGameState().onMoveReceived(player, move);
	}

	/**
	 * Scores are forwarded only for the user's current table.
	 */
	void gotScore(int code, int tid, int[] score) {
		BaseTable table;

		if (tid < 0) {
			Log.w("Error on gotScore: invalid params: " + tid);
			return;
		}

		table = tables.get(tid);
		if (table == null) {
			Log.w("Error on gotScore: table doesn't exist: " + tid);
			return;
		}

		if (table != myTable) {
			Log.w("Error on gotScore: i'm not playing on this table: " + tid);
			return;
		}

		table.getGameState().onScoresReceived(code, score);
	}

	/**
	 * Deals follow the same table checks as gotScore; its log text reuses gotScore's wording.
	 */
	void gotDeal(int code, int tid, String data) {
		BaseTable table;

		if (tid < 0) {
			Log.w("Error on gotScore: invalid params: " + tid);
			return;
		}

		table = tables.get(tid);
		if (table == null) {
			Log.w("Error on gotScore: table doesn't exist: " + tid);
			return;
		}

		if (table != myTable) {
			Log.w("Error on gotScore: i'm not playing on this table: " + tid);
			return;
		}

		table.getGameState().onDealReceived(code, data);
	}

	/**
	 * Unlike gotScore and gotDeal, this accepts any known table, not only myTable.
	 */
	void gotNetDelay(int tid, boolean turn) {
		BaseTable table = null;

		if (tid < 0) {
			Log.w("Error on gotNetDelay: invalid params: " + tid);
			return;
		}

		table = tables.get(tid);
		if (table == null) {
			Log.w("Error on gotNetDelay: table doesn't exist: " + tid);
			return;
		}

		table.getGameState().onGameDelayReceived(turn);

	}

	/**
	 * Applies a numeric server command. Player and table are looked up before the command is
	 * decoded, and either may be null, so each case checks what it needs.
	 */
	void gotCommand(int command, int pid, int tid, int param) {
		Player player;
		BaseTable table;

		player = players.get(pid);
		table = tables.get(tid);
		GameCommand gameCommand = GameCommand.fromValue(command);
		if (gameCommand == null) {
			Log.e("Unknown game command: " + command);
			return;
		}
		Log.d("Got game command: " + gameCommand);
		switch (gameCommand) {
		// Without a known player, MUTE and UNMUTE are reported as applying to the whole room. MUTE
		// on a player prints two lines: the name alone, then the full notice.
		case MUTE:
			if (player != null) {
				player.setMuted(true);
				showMessage("> " + player.getName(), IN_BOTH, 0);
				String message = String.format("%s%s%s%s", "> ",
						player.getName(), getString(R.string.MB_MUTE),
						getString(R.string.COMMAND_ASK_HELP));
				showMessage(message, IN_BOTH, 0);
			} else {
				String message = String.format("%sroom%s%s",
						"> ", getString(R.string.MB_MUTE),
						getString(R.string.COMMAND_ASK_HELP));
				showMessage(message, IN_BOTH, 0);
			}
			break;

		case UNMUTE:
			if (player != null) {
				player.setMuted(false);
				String message = String.format("%s%s%s%s", "> ",
						player.getName(), getString(R.string.MB_UNMUTE),
						getString(R.string.COMMAND_ASK_HELP));
				showMessage(message, IN_BOTH, 0);
			} else {
				String message = String.format("%sroom%s%s",
						"> ", getString(R.string.MB_UNMUTE),
						getString(R.string.COMMAND_ASK_HELP));
				showMessage(message, IN_BOTH, 0);
			}
			break;

		// Ignoring also mutes the player, and unignoring unmutes. An unknown pid is skipped
		// without a message.
		case IGNORE:
			if (player != null) {
				player.setIgnored(true);
				player.setMuted(true);

				String message = String.format("%s%s%s%s", "> ",
						player.getName(), getString(R.string.MB_IGNORE),
						getString(R.string.COMMAND_ASK_HELP));
				showMessage(message, IN_BOTH, 0);
			}
			break;

		case UNIGNORE:
			if (player != null) {
				player.setIgnored(false);
				player.setMuted(false);

				String message = String.format("%s%s%s%s", "> ",
						player.getName(), getString(R.string.MB_UNIGNORE),
						getString(R.string.COMMAND_ASK_HELP));
				showMessage(message, IN_BOTH, 0);
			}
			break;

		// Admins get a second help line with the TD commands.
		case HELP:
			showMessage("> " + getString(R.string.COMMAND_HELP),
					IN_BOTH, 0);
			if (me.isAdmin()) {
				String message = "> " + getString(R.string.COMMAND_HELP_TD);
				showMessage(message, IN_BOTH, 0);
			}
			break;

		// Reconnection commands reach only the game state of the table the user is at; the player
		// passed along may be null.
		case PM_REQ:
		case PM_WAIT:
		case PM_INFO:
		case POSTPONE:
		case R_ENABLE:
		case R_STOP:
		case R_WAIT:
			if (table == null || !me.isMyTable(table)) {
				Log.e("Discarding command: " + gameCommand
						+ " (wrong table" + tid + ")");
				return;
			}
			table.getGameState().onReconnectionReceived(
					gameCommand, player, param);

			break;

		case PM_URGE:
			if (table == null || !me.isMyTable(table)) {
				Log.e("Discarding command: " + gameCommand
						+ " (wrong table" + tid + ")");
				return;
			}
			table.getGameState().onUrgeReceived();
			break;

		case COLORED:
			String message = String.format("%s%s%s", "> ",
					getString(R.string.MB_COLORED),
					getString(R.string.COMMAND_ASK_HELP));
			showMessage(message, tid, 0);
			break;

		case UNCOLORED:
			message = String.format("%s%s%s", "> ",
					getString(R.string.MB_UNCOLORED),
					getString(R.string.COMMAND_ASK_HELP));
			showMessage(message, tid, 0);
			break;
		case AVATAR:
			break;

		case ALERT:
			SoundEngine.getInstance().playSound(SoundEngine.Sound.BEEP,
					SoundEngine.Category.GLOBAL);
			break;

		case RECONNECTION_TIME:
			// The parameter is in seconds: 30 becomes 30000 ms. PING_TIME below uses the same
			// conversion.
			ReconnectionTimer.setDefaultReconnectionTime(1000 * param);
			Log.d("Reconnection time changed to " + param);
			break;

		case PING_TIME:
			TCPClient.setPingInterval(param * 1000);
			Log.d("Ping time changed to " + param);
			break;

		// Param 1 shows the start button and any other value hides it. Only the table's existence
		// is checked, not whether the user is at it.
		case START_BUTTON_VISIBLE:
			if (table == null) {
				Log.e("Discarding command: " + gameCommand
						+ " (wrong table" + tid + ")");
				return;
			}
			table.getGameState().onStartButtonVisibility(param == 1);
			break;

		default:
			// all possible commands are handled
			break;
		}
	}

	/**
	 * Only SCORE changes state, by passing the text to myTable's game state; OS and other known
	 * values are just logged.
	 */
	void gotStringCommand(int command, String value) {
		GameStringCommand cmdType = GameStringCommand
				.fromValue(command);
		if (cmdType == null) {
			Log.e("Unknown game string command: " + command);
			return;
		}

		Log.d("Got game string command: " + value);
		switch (cmdType) {
		case SCORE:
			if (myTable == null) {
				Log.w("Got score, but no table is currently active: " + value);
				return;
			}
			myTable.getGameState().onScoresReceived(value);
			break;
		default:
			Log.d("Recieved string command " + cmdType + ": " + value);
			break;
		}
	}

	/**
	 * Updates the user's balance and reports the change in both chats.
	 */
	void gotMoney(float newBalance, int pid, int type) {
		// An unknown type falls back to OK, which prints only the balance line.
		MoneyMessageType messageType = MoneyMessageType.fromValue(type);
		if (messageType == null) {
			messageType = MoneyMessageType.OK; // default
		}

		Player player = players.get(pid);
		if (player == null) {
			Log.w("Cannot parse money message for player: " + pid
					+ " reason: player not found");
			return;
		}

		// Money events are accepted only for the user, and only after the pid is found in the
		// player list.
		if (pid != myPid) {
			Log.w("Recieved money for other player: " + pid);
			return;
		}

		// Rounds to cents: 12.345 becomes round(1234.5) = 1235, then 12.35.
		newBalance = Math.round(newBalance * 100) / 100.f;

		StringBuilder sb = new StringBuilder();
		sb.append("> ");

		// Differences use the old account value, since setAccount runs later. For example, START
		// from 10.00 to 8.50 shows a fee of 1.50, and WIN from 8.50 to 12.00 shows 3.50.
		switch (messageType) {
		case ABORT:
			sb.append(String.format(
					getString(R.string.chat_message_mini_tourney_refunded),
					String.format("%.2f", newBalance - player.getAccount())));
			break;

		case START:
			sb.append(String.format(
					getString(R.string.chat_message_mini_tourney_fee),
					String.format("%.2f", player.getAccount() - newBalance)));
			break;

		case WIN:
			sb.append(String.format(
					getString(R.string.chat_message_mini_tourney_win),
					String.format("%.2f", newBalance - player.getAccount())));
			break;

		default:
			/* Do nothing */
			break;
		}

		sb.append(String.format(
				getString(R.string.chat_message_balance),
				String.format("%.2f", newBalance)));

		// The new balance is written to both the player record and the HTTP client's user info.
		player.setAccount(newBalance);
		HTTPClient.getInstance().currentUserInfo.accountBalance = newBalance;

		showMessage(sb.toString(), IN_BOTH, 0);
	}

	/**
	 * Uses the first two pids; a pid missing from the player list passes null to swapPlayers.
	 */
	void gotPlayersSwap(int tid, int[] players_pid) {
		BaseTable table = getTable(tid);
		if (table == null) {
			Log.w("Error on gotPlayersSwap: table doesn't exist: " + tid);
			return;
		}

		table.swapPlayers(getPlayer(players_pid[0]),
				getPlayer(players_pid[1]));
	}

	public enum PlayerFilter {
		REAL_PLAYER,
	}

	public int getPlayersListVersion() {
		return playersListVersion;
	}

	public List<Player> getPlayersList() {
		return new ArrayList<Player>(players.values());
	}

	/**
	 * REAL_PLAYER drops bots; other filters return every player. Each call returns a new list.
	 */
	public List<Player> getPlayersList(PlayerFilter filter) {
		switch (filter) {
		case REAL_PLAYER:
			List<Player> result = new ArrayList<Player>();
			for (Player player : players.values()) {
				if (!player.isBotPlayer()) {
					result.add(player);
				}
			}
			return result;
		default:
			return new ArrayList<Player>(players.values());
		}
	}

	public int getMessagesListVersion() {
		return messagesListVersion;
	}

	public List<ChatLine> getMessages() {
		return new ArrayList<ChatLine>(lobbyChatLines);
	}

	@Override
	public String getChatTitle() {
		if (sessionTournament != null) {
			return BaseApplication.getInstance().getString(R.string.chat_title_tournament);
		}
		return BaseApplication.getInstance().getString(R.string.chat_title);
	}

	@Override
	public int getChatTableId() {
		// Lobby has no table_id
		return -1;
	}

	public int getTablesListVersion() {
		return tablesListVersion;
	}

	public BaseTable getTable(int tid) {
		return tables.get(tid);
	}

	public List<BaseTable> getTables() {
		return new ArrayList<BaseTable>(tables.values());
	}

	public boolean getDoNotDisturb() {
		return doNotDisturb;
	}

	/**
	 * Toggling in either direction drops all pending invitations and notifies listeners if any
	 * were pending.
	 */
	public void setDoNotDisturb(boolean doNotDisturb) {
		this.doNotDisturb = doNotDisturb;
		clearInvites();
	}

	public void addOnCurrentPlayerChangeListener(
			OnCurrentPlayerChangeListener listener) {
		currentPlayerListeners.add(listener);
	}

	public void removeOnCurrentPlayerChangeListener(
			OnCurrentPlayerChangeListener listener) {
		currentPlayerListeners.remove(listener);
	}

	/**
	 * Listeners hear only real additions, each time with a copy of the whole list.
	 */
	private void addInvite(BaseTable table) {
		if (!activeIncomingInvitations.contains(table)) {
			activeIncomingInvitations.add(table);
			List<BaseTable> invites = new ArrayList<BaseTable>(
					activeIncomingInvitations);
			for (OnInvitationsListChangeListener listener : invitationListeners) {
				listener.onInvitationsListChanged(invites);
			}
		}
	}

	private void removeInvite(BaseTable table) {
		int index = activeIncomingInvitations.indexOf(table);
		if (index != -1) {
			activeIncomingInvitations.remove(index);
			List<BaseTable> invites = new ArrayList<BaseTable>(
					activeIncomingInvitations);
			for (OnInvitationsListChangeListener listener : invitationListeners) {
				listener.onInvitationsListChanged(invites);
			}
		}
	}

	/**
	 * Listeners receive the immutable empty list, so they must not add to it.
	 */
	public void clearInvites() {
		if (activeIncomingInvitations.size() > 0) {
			activeIncomingInvitations.clear();
			List<BaseTable> invites = Collections.emptyList();
			for (OnInvitationsListChangeListener listener : invitationListeners) {
				listener.onInvitationsListChanged(invites);
			}
		}
	}

	public static interface OnCurrentPlayerChangeListener {
		void onCurrentPlayerChange();
	}

	public static interface OnInvitationsListChangeListener {
		void onInvitationsListChanged(List<BaseTable> invitations);
	}

	/**
	 * True only for a table with a pending invitation that the user can currently join.
	 */
	public boolean canAcceptInvite(BaseTable table) {
		if (table == null || !activeIncomingInvitations.contains(table)) {
			return false;
		}

		if (!table.canJoin(me)) {
			return false;
		}

		return true;
	}

	private void showInsufficientTicketsDialog(final Context context,
			String title) {
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(title);
		builder.setMessage(getString(R.string.join_table_too_poor));
		builder.addOption(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.addOption(getString(R.string.buy_tickets),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainHallActivity.buyTickets(context);
					}
				});

		Messenger.getInstance().postMessage(builder.create());
	}

	/**
	 * Checks, in order, that the balance has not changed since login, that the user is a money
	 * player, and that the balance is at least half the table cost. For example, a cost of 10
	 * needs a balance of 5. The first failing check posts its dialog and returns false.
	 */
	private boolean haveSufficientFunds(final Context context, BaseTable table) {
		HTTPClient httpClient = HTTPClient.getInstance();

		// A changed balance requires reconnecting before any paid join, whatever the local number
		// says.
		if (httpClient.didBalanceChange()) {
			HTTPClient.showReconnectionRequiredDialog();
			return false;
		}

		String title = String.format(
				context.getString(R.string.join_table_error_1s_2s),
				context.getString(R.string.join_l), table.tid + 1);
		if (!httpClient.currentUserInfo.isMoneyPlayer()) {
			Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
			builder.setTitle(title);
			builder.setMessage(context.getString(R.string.join_table_not_money));
			builder.addOption(context.getString(R.string.buy_tickets),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							InvitesActivity.buyTickets(context);
						}
					});
			Messenger.getInstance().postMessage(builder.create());
			return false;
		}

		if (httpClient.currentUserInfo.accountBalance < table.getOpt().cost / 2) {
			showInsufficientTicketsDialog(context, title);
			return false;
		}

		return true;
	}

	/**
	 * Joins a table through an invitation. It checks that the table exists, is not full and is
	 * affordable. A paid table first sends the user to TermsActivity with is_invite set and
	 * returns false; only a call with confirmedByTheUser true sends the join. The pending-invite
	 * list is not consulted here.
	 */
	public boolean acceptInvite(final Context context, int tid,
			boolean confirmedByTheUser) {
		String title;
		BaseTable table = tables.get(tid);
		title = String.format(context.getString(R.string.join_table_error_1s_2s), context.getString(R.string.join_l), tid + 1);
		if (table == null) {
			MessageBox.show(context, title,
					R.string.join_table_not_found);
			return false;
		}

		if (table.isAllPlaying()) {
			// table is full now
			MessageBox.show(context, title, R.string.join_table_too_full);
			return false;
		}

		if (table.getOpt().cost > 0 && !haveSufficientFunds(context, table)) {
			return false;
		}

		// Funds are checked before the terms screen, so the user is not asked to confirm a table
		// they cannot afford.
		if (table.getOpt().cost > 0 && !confirmedByTheUser) {
			Intent intent = new Intent(context, TermsActivity.class);
			intent.putExtra("table_id", tid);
			intent.putExtra("is_invite", true);
			context.startActivity(intent);
			return false;
		}

		// The progress dialog opened next stays up until tablePlayerJoined for the user or
		// onJoinError hides it.
		tcpClientActionProvider.sendJoinTable(tid, TCPClient.JoinMode.INVITED);

		onJoinStarted(context);

		return true;
	}

	/**
	 * Sends a DECLINE to the table's owner and drops the invitation locally; false if no invite
	 * was pending.
	 */
	public boolean rejectInvite(BaseTable table) {
		if (table == null || !activeIncomingInvitations.contains(table)) {
			return false;
		}

		tcpClientActionProvider.sendInvite(table.getOwner(), table.getTid(),
				InviteType.DECLINE);
		activeIncomingInvitations.remove(table);
		List<BaseTable> invites = new ArrayList<BaseTable>(
				activeIncomingInvitations);
		for (OnInvitationsListChangeListener listener : invitationListeners) {
			listener.onInvitationsListChanged(invites);
		}

		return true;
	}

	/**
	 * Requests a play or watch seat after local checks. Play needs a table that is not full, not
	 * invite-only and affordable. Watching is refused for paid tables and for tables that allow no
	 * watchers. Each refusal shows a dialog and returns false.
	 */
	public boolean joinTable(Context context, int tid, TCPClient.JoinMode mode,
			boolean confirmedByTheUser) {
		String title;
		BaseTable table = tables.get(tid);

		android.util.Log.d("DataProvide", "DataProvide.joinTable; start; myTable= "
				+ myTable
				+ ((myTable != null) ? (" ; myTableNum=" + myTable
						.getTableNumber()) : ""));

		Log.d("DataProvide.joinTable; start; myTable= " + myTable
				+ ((myTable != null) ? (" ; myTableNum=" + myTable
						.getTableNumber()) : ""));

		if (table == null) {
			MessageBox
					.show(context,
							String.format(
									context.getString(R.string.join_table_error_1s_2s),
									context.getString(mode == TCPClient.JoinMode.PLAY ? R.string.join_l : R.string.watch_l),
									tid + 1),
							R.string.join_table_not_found);
			return false;
		}

		switch (mode) {
		case PLAY:
			title = String.format(
					context.getString(R.string.join_table_error_1s_2s),
					context.getString(R.string.join_l), table.getTableNumber());
			if (table.isAllPlaying()) {
				// table is full now
				MessageBox.show(context, title,
						R.string.join_table_too_full);
				return false;
			}
			if (table.getOpt().inviteOnly) {
				MessageBox.show(context, title,
						R.string.join_table_invite_only);
				return false;
			}
			if (table.getOpt().cost > 0) {
				if (!haveSufficientFunds(context, table)) {
					return false;
				}
			}
			break;

		case WATCH:
			title = String.format(
					context.getString(R.string.join_table_error_1s_2s),
					context.getString(R.string.watch_l),
					table.getTableNumber());
			// Because paid tables cannot be watched, the terms step below is only reached in PLAY
			// mode.
			if (table.getOpt().cost > 0) {
				MessageBox.show(context, title,
						R.string.join_table_no_watch_ticket);
				return false;
			}
			if (table.getOpt().noWatchers) {
				MessageBox.show(context, title,
						R.string.join_table_no_watch_allowed);
				return false;
			}
			break;

		default:
			// all possible join modes are handled
			break;
		}

		// Paid joins go to TermsActivity first; the join is sent only when the caller passes
		// confirmedByTheUser.
		if (table.getOpt().cost > 0 && !confirmedByTheUser) {
			Intent intent = new Intent(context, TermsActivity.class);
			intent.putExtra("table_id", tid);
			context.startActivity(intent);
			return false;
		}
		android.util.Log.d("DataProvide", "DataProvide.joinTable; sendJoinTable; myTable= "
				+ myTable
				+ ((myTable != null) ? (" ; myTableNum=" + myTable
						.getTableNumber()) : ""));

		Log.d("DataProvide.joinTable; sendJoinTable; myTable= " + myTable
				+ ((myTable != null) ? (" ; myTableNum=" + myTable
						.getTableNumber()) : ""));

		tcpClientActionProvider.sendJoinTable(tid, mode);

		onJoinStarted(context);

		return true;
	}

	private void onJoinStarted(Context context) {
		UIUtils.showProgressDialog(context);
	}

	private void onJoinFinished() {
		UIUtils.hideProgressDialog();
	}

	void onJoinError() {
		UIUtils.hideProgressDialog();
	}

	/**
	 * Leaves the user's table. The server is sent a LEAVE and local state is updated at once,
	 * without waiting for the server's reply. Without a current table it only stops the
	 * notification service.
	 */
	public void leaveTable() {
		Log.d("DataProvide.leaveTable; start; myTable=" + myTable);

		hideServiceNotification();

		if (myTable == null) {
			return;
		}

		tcpClientActionProvider.sendJoinTable(myTable.getTid(), TCPClient.JoinMode.LEAVE);

		Log.d("DataProvide.leaveTable; sendLeave; myTable= "
				+ myTable.getTableNumber());

		final Intent intent = new Intent(BaseApplication.getInstance(), NotificationService.class);
		BaseApplication.getInstance().stopService(intent);

		showMessage(String.format("%s <%s>.", BaseApplication.getInstance()
				.getString(R.string.TABLE_YOU_LEFT), myTable.getTableNumber()), IN_ALL, 0);

		final Intent backToMain = new Intent(BaseActivity.getCurrentActivity(),
				MainHallActivity.class);
		backToMain
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		BaseActivity.getCurrentActivity().startActivity(backToMain);

		// The same cleanup order as the own-leave path in tablePlayerLeft: empty the seat, drop an
		// empty or phantom table with its invitation, reset the game state, then clear myTable.
		int seat = me.getSeat(myTable);
		me.setTable(null);
		if (seat >= 0 && seat < BaseTable.MAX_PLAYERS) {
			myTable.setPlayer(seat, null);
		}
		boolean getRidofTable = false;
		if (!myTable.hasPlayers()) {
			getRidofTable = true;
		}
		if (myTable.isPhantomTable()) {
			getRidofTable = true;
		}
		if (getRidofTable) {
			removeInvite(myTable);
			tables.remove(myTable.getTid());
		}

		myTable.resetGameState();
		myTable = null;

		Log.d("DataProvide.leaveTable; nulled myTable");

		tablesListVersion++;
	}

	public List<BaseTable> getInvitationsList() {
		return new ArrayList<BaseTable>(activeIncomingInvitations);
	}

	/**
	 * Field initializers run before the constructor body, so this list exists before any method
	 * can notify it.
	 */
	private List<OnInvitationsListChangeListener> invitationListeners = new LinkedList<OnInvitationsListChangeListener>();

	public void addOnInvitationsListChangeListener(
			OnInvitationsListChangeListener listener) {
		invitationListeners.add(listener);
	}

	public void removeOnInvitationsListChangeListener(
			OnInvitationsListChangeListener listener) {
		invitationListeners.remove(listener);
	}

	public int getPlayersCount() {
		return players.size();
	}

	public int getCurrentPlayerPid() {
		return myPid;
	}

	public Player getCurrentPlayer() {
		return me;
	}

	public PlayerListActivity getLastActivity() {
		return lastActivity;
	}

	public Player getLastActivityPlayer() {
		return lastPlayer;
	}

	public Player getPlayer(int pid) {
		return players.get(pid);
	}

	public interface CountryListener {
		void countryChange();
	}

	public interface LagListener {
		void lagChange();
	}

	public BaseTable getMyTable() {
		return myTable;
	}

	/**
	 * Duplicate registrations are ignored; removal of an unregistered listener does nothing.
	 */
	public void addCountryListener(CountryListener listener) {
		if (!countryListeners.contains(listener)) {
			countryListeners.add(listener);
		}
	}

	public void removeCountryListener(CountryListener listener) {
		countryListeners.remove(listener);
	}

	public void addLagListener(LagListener listener) {
		if (!lagListeners.contains(listener)) {
			lagListeners.add(listener);
		}
	}

	public void removeLagListener(LagListener listener) {
		lagListeners.remove(listener);
	}

	/**
	 * Each constant pairs a string resource with a regex for an English server line. Capture
	 * groups become the format arguments of the localized text.
	 */
	private static enum LocalizableMessage {
		PRESSED_START(R.string.chat_message_pressed_start,
				"^Pressed 'Start'$"), PRESSED_CONTINUE(
				R.string.chat_message_pressed_continue,
				"^Pressed 'Continue'$"), I_RESIGN(
				R.string.chat_message_i_resign, "^I resign!$"), PLEASE_MOVE(
				R.string.chat_message_please_move, "^Please move!$"), I_RECONNECTED(
				R.string.chat_message_i_reconnected,
				"^Reconnection completed. (\\d+) reconnections left. Time remaining for reconnections (\\d+) min.(\\d+) sec.$"), I_RECONNECTED_LAST(
				R.string.chat_message_i_reconnected_disallowed,
				"^Reconnection completed. Next reconnection disallowed. Reason: (.+)$"), GREETINGS(
				R.string.chat_message_greetings,
				"^Hi ([^,]+), welcome to SyvaVex (\\w+)!$"), RANDOM_DEALER(
				R.string.chat_message_random_dealer,
				"^Random selection of the dealer$"), LADDER_GAME_STARTED(
				R.string.chat_message_ladder_game_started,
				"^Ladder game started$"), LADDER_POSITION(
				R.string.chat_message_ladder_position,
				"^Your current Ladder ranking:(.+)$"), LADDER_WINNER(
				R.string.chat_message_ladder_game_winner,
				"^(.+) won in ladder game$"), OPPONENTS_USE_THE_SAME_COMPUTER(
				R.string.chat_message_opponents_use_the_same_computer,
				"^Opponents use the same computer. Game changed to non-rated.$"), SCORE(
				R.string.chat_message_score, "^Score:\\s*(\\d+)\\s*-\\s*(\\d+)\\s*$");

		private final int stringId;
		private final Pattern regex;

		private LocalizableMessage(int stringId, String regex) {
			this.stringId = stringId;
			this.regex = Pattern.compile(regex);
		}

		private String getString() {
			return BaseApplication.getInstance().getString(stringId);
		}

		public boolean matches(String message) {
			return regex.matcher(message).matches();
		}

		/**
		 * Call only after matches returned true. find then succeeds on the same anchored pattern,
		 * and the groups are filled. GREETINGS keeps only the player name and substitutes the app
		 * name for the second group.
		 */
		public String localize(String message) {
			Matcher matcher = regex.matcher(message);
			matcher.find();
			switch (this) {
			case GREETINGS:
				return String.format(getString(), matcher.group(1),
						BaseApplication.getInstance().getString(R.string.app_name));
			case I_RECONNECTED:
				return String.format(getString(), matcher.group(1),
						matcher.group(2), matcher.group(3));
			case I_RECONNECTED_LAST:
			case LADDER_POSITION:
			case LADDER_WINNER:
				return String.format(getString(), matcher.group(1));
			case SCORE:
				return String.format(getString(), matcher.group(1),
						matcher.group(2));
			default:
				return getString();
			}
		}
	}

	/**
	 * Wire codes for chat types are negative values sent as a signed byte; for example, byte 0xFE
	 * (-2) maps to ALL.
	 */
	public static enum MessageType {
		ALL(-2), TABLE(-3), INDIV(-4), COMMAND(-5), YOU(-6), GOD(-7), INFO(-8);

		public int value;

		private MessageType(int value) {
			this.value = value;
		}

		public static MessageType fromByte(byte type) {
			for (int i = 0, n = values().length; i < n; i++) {
				MessageType msg_type = values()[i];
				if (msg_type.value == type) {
					return msg_type;
				}
			}
			return null;
		}
	}

	public static enum GameStringCommand {
		OS(0x01), SCORE(0x02);

		public final int value;

		private GameStringCommand(int value) {
			this.value = value;
		}

		public static GameStringCommand fromValue(int value) {
			for (int i = 0, n = values().length; i < n; i++) {
				GameStringCommand command = values()[i];
				if (command.value == value) {
					return command;
				}
			}

			return null; // No command with given value
		}
	}

	/**
	 * Codes have gaps, for example 0x05, 0x06, 0x13 and 0x14; any code not listed maps to null and
	 * gotCommand drops it.
	 */
	public enum GameCommand {
		MUTE(0x00), UNMUTE(0x01), IGNORE(0x02), UNIGNORE(0x03), HELP(0x04), POSTPONE(
				0x07), R_ENABLE(0x08), R_STOP(0x09), R_WAIT(0x0A), PM_REQ(
				0x0B), PM_WAIT(0x0C), PM_URGE(0x0D), AVATAR(0x0E), COLORED(
				0x0F), UNCOLORED(0x10), PM_INFO(0x11), ALERT(0x12), RECONNECTION_TIME(
				0x15), PING_TIME(0x16), START_BUTTON_VISIBLE(0x19);

		public final int value;

		private GameCommand(int value) {
			this.value = value;
		}

		public static GameCommand fromValue(int value) {
			for (int i = 0, n = values().length; i < n; i++) {
				GameCommand command = values()[i];
				if (command.value == value) {
					return command;
				}
			}
			return null; // No command with given value
		}
	}

	/**
	 * Reason codes from win events; an unlisted code maps to null and leaves the reason line out
	 * of the result text.
	 */
	public enum WinReason {
		RESIGN(1), STALEMATE(4), CHECK_TIME(13), CHECK_TIME_DR(26), LEAVE(
				20);

		public final int value;

		private WinReason(int value) {
			this.value = value;
		}

		public static WinReason fromValue(int value) {
			for (int i = 0, n = values().length; i < n; i++) {
				WinReason reason = values()[i];
				if (reason.value == value) {
					return reason;
				}
			}
			return null;
		}
	}

	/**
	 * Alive-state bytes. NORMAL is echoed back for the user; SLEEP and WAKEUP set the away flag;
	 * BOT marks a bot.
	 */
	private enum AliveMode {
		NORMAL((byte) 0x01), SLEEP((byte) 0x02), WAKEUP((byte) 0x03), BOT(
				(byte) 0x04);

		byte value;

		private AliveMode(byte value) {
			this.value = value;
		}

		private static AliveMode fromByte(byte value) {
			for (int i = 0, n = values().length; i < n; i++) {
				AliveMode mode = values()[i];
				if (mode.value == value) {
					return mode;
				}
			}

			return null;
		}
	}

	// chat targets used by showMessage
	private static final int IN_BOTH = -3;
	private static final int IN_TBL = -2;
	
	/**
	 * Routing targets are all negative, so showMessage can treat any other value as a table id.
	 */
	private static final int IN_ALL = -4;

	/**
	 * Result action codes. LEAVE shares the value 20 with WinReason.LEAVE, but the two are decoded
	 * separately.
	 */
	public enum WinAction {
		WIN(6), LOST(14), DRAW_OK(10), LEAVE(20);

		public final int value;

		private WinAction(int value) {
			this.value = value;
		}

		public static WinAction fromValue(int value) {
			for (int i = 0, n = values().length; i < n; i++) {
				WinAction action = values()[i];
				if (action.value == value) {
					return action;
				}
			}
			return null;
		}
	}

	/**
	 * UNKNOWN carries 0, which Android never uses as a resource id, so it has no text to show.
	 */
	public enum PlayerListActivity {
		UNKNOWN(0), PLAYER_JOINED(R.string.main_hall_player_in), PLAYER_LEFT(
				R.string.main_hall_player_out);

		public final int textResId;

		private PlayerListActivity(int resId) {
			textResId = resId;
		}

	}

	/**
	 * OK is also gotMoney's fallback for unknown codes and prints only the new balance.
	 */
	public enum MoneyMessageType {
		WIN(6), START(9), ABORT(15), OK(0);

		public final int value;

		private MoneyMessageType(int value) {
			this.value = value;
		}

		public static MoneyMessageType fromValue(int value) {
			for (int i = 0, n = values().length; i < n; i++) {
				MoneyMessageType type = values()[i];
				if (type.value == value) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * String-move overload that skips the myTable check: any known table's game state gets the
	 * move, and an unknown tid is ignored.
	 */
	public void gotMove(int tid, String move) {
		BaseTable table = tables.get(tid);
		if (table != null) {
			table.getGameState().onMoveReceived(move);
		}
	}
}
