/*
 * Base screen for a game table. It inflates a layout chosen by the subclass, binds the shared game
 * widgets, and sends chat, menu, exit and purchase actions to the chat screen, the main hall, the
 * active TCP client and the game state. This class never assigns the table and state fields, yet
 * most handlers read them, so they must be set before those handlers run. Each exit dialog is
 * bracketed by onExitDialogAppear and onExitDialogDisappear calls on the state. Debug builds get
 * menu entries that fake connection trouble, urges and win dialogs, and permitted players can save
 * a combined log and mail it.
 */
package com.syvavex.base.game;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.chat.MiniChatView;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.NotificationService;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.menu.BaseMenuActivity;
import com.syvavex.base.menu.OnMenuItemClickListener;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.purchaseUtils.PurchaseHelper;
import com.syvavex.base.utils.Sharing;
import com.zenberel.utils.AdvancedLogger;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BaseGameActivity extends BaseMenuActivity implements BaseTable.OnTableChangedListener, OnGameStateChangedListener, OnMenuItemClickListener {
	protected BaseTable table;
	protected BaseGameState state;

	/**
	 * Shared by buyTickets and onActivityResult; it holds the purchase helper from the latest
	 * buyTickets call, and each call replaces it.
	 */
	static PurchaseHelper mPurchaseHelper;


	protected BaseTable getTable() {
		return table;
	}

	protected BaseGameState getState() {
		return state;
	}

	/**
	 * Numbers each created instance so its onCreate and onDestroy log lines can be paired; the
	 * first instance gets 1.
	 */
	private static int gameActivityIdCounter = 1;

	private int gameActivityId; //ONLY DEBUG

	// Every GameActivity should have own layout with these UI components
	protected ViewGroup rootElement;
	protected ViewGroup rightColumn;
	protected StatusLine statusLine;
	protected ClockView clockView;
	protected ReconnectionView reconnectionView;
	protected MiniChatView miniChat;
	protected ProgressBar connectionProblemsIndicator;
	protected Button banButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gameActivityId = gameActivityIdCounter;
		Log.d(this.getClass().getSimpleName(), "onCreate "+gameActivityId);

		// The counter is incremented after its value is copied, so ids run 1, 2, 3 in creation
		// order.
		++gameActivityIdCounter;

		// Subclasses without a layout (getLayout() == 0) set up their views themselves
		if(getLayout() != 0){
			setContentView(getLayout());

			// The layout must contain these ids; the touch listener below is set on miniChat
			// without a null check.
			rootElement = (ViewGroup)findViewById(R.id.rootElement);
			rightColumn = (ViewGroup)findViewById(R.id.rightColumn);
			statusLine = (StatusLine)findViewById(R.id.statusLine);
			clockView = (ClockView)findViewById(R.id.clock);
			reconnectionView = (ReconnectionView)findViewById(R.id.reconnectionDialog);
			miniChat = (MiniChatView)findViewById(R.id.miniChatView);
			connectionProblemsIndicator = (ProgressBar)findViewById(R.id.connectionProblemsIndicator);
			banButton = (Button)findViewById(R.id.banButton);
			
			// A short tap without movement on the mini chat opens the full chat
			miniChat.setOnTouchListener(new View.OnTouchListener() {
				private float startX, startY;
				private long startTime;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// ACTION_DOWN records where and when the touch began. ACTION_UP counts as a
					// tap only when each axis moved under 10 px and less than 500 ms passed. For
					// example, down at (100,50) and up at (105,58) after 300 ms opens the chat,
					// while up at (100,65) does not.
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						startX = event.getX();
						startY = event.getY();
						startTime = System.currentTimeMillis();
					} else if(event.getAction() == MotionEvent.ACTION_UP &&
							Math.abs(event.getX()-startX) < 10 &&
							Math.abs(event.getY()-startY) < 10 &&
							(System.currentTimeMillis() - startTime) < 500)
					  {
						onChatButtonClick(null);
					}
					// Returning false lets the view's own touch handling run as well.
					return false;
				}
			});

		}	
	}

	// override this method
	protected abstract int getLayout();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(this.getClass().getSimpleName(), "onDestroy "+gameActivityId);
	}

	/**
	 * Needs table to be set, because its id is passed to the chat screen; the boolean extra
	 * enables the invite button there. The view argument is not read, which lets the mini chat tap
	 * pass null.
	 */
	public void onChatButtonClick(View view) {
		Intent gameChat = new Intent(this, ChatActivity.class);
		gameChat.putExtra("intent_extra_table_id", table.getTid());	
		gameChat.putExtra("intent_extra_allow_invites_button", true);
		startActivity(gameChat);
	}

	public void onMenuButtonClick(View view) {
		showMenu();
	}

	/**
	 * Screen size in pixels, read once from the default display when the class is first loaded, so
	 * the values keep the orientation of that moment.
	 */
	static protected final int VIEW_WIDTH, VIEW_HEIGHT;
	static {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) BaseApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		VIEW_WIDTH  = dm.widthPixels;
		VIEW_HEIGHT = dm.heightPixels;
	}


	/**
	 * When this player is in a game in progress, the dialog offers forfeit-and-close, reconnect or
	 * cancel; otherwise it asks for a plain close confirmation. In both cases the state hears that
	 * the dialog appeared, and each option and the cancel listener report its disappearance,
	 * passing true only when the table is left.
	 */
	protected void showExitDialog() {		
		if(state != null && state.imPlaying() && state.isGameInProgress()) {
			state.onExitDialogAppear();

			Messenger.MessageBuilder b = new Messenger.MessageBuilder();
			b.setTitle(getString(R.string.MB_WARNING));
			b.setMessage(getString(R.string.TABLE_ASK_CLOSE) + getString(R.string.LOGIN_RC_FORCE));
			b.addOption(getString(R.string.MB_CLOSE_FORFEIT), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					leaveTable();
					state.onExitDialogDisappear(true);
				}
			});
			b.addOption(getString(R.string.MB_RECONNECTION), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					reconnect();
					state.onExitDialogDisappear(false);
				}
			});
			b.addOption(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					state.onExitDialogDisappear(false);
				}
			});
			b.setCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					state.onExitDialogDisappear(false);
				}
			});
			Messenger.Message msg = b.create();
			// Set because this dialog carries three options instead of two.
			msg.threeButtons = true;
			Messenger.getInstance().postMessage(msg);
		} else {
			// State may be null in this branch, so each callback below repeats the check.
			if(state != null) {
				state.onExitDialogAppear();
			}

			Messenger.MessageBuilder b = new Messenger.MessageBuilder();
			b.setTitle(getString(R.string.TABLE_CLOSE_TITLE));
			b.setMessage(getString(R.string.TABLE_WARN_NORMAL));
			b.addOption(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					leaveTable();
					if(state != null) {
						state.onExitDialogDisappear(true);
					}
				}
			});
			b.addOption(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(state != null) {
						state.onExitDialogDisappear(false);
					}
				}
			});		
			b.setCancelListener(new DialogInterface.OnCancelListener() {			
				@Override
				public void onCancel(DialogInterface dialog) {
					if(state != null) {
						state.onExitDialogDisappear(false);
					}
				}
			});

			Messenger.getInstance().postMessage(b.create());
		}
	}

	protected void leaveTable() {
		// Leaves through the data provider of the TCP client this activity is bound to.
		TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().leaveTable();
	}

	/**
	 * Stops the notification service first when only watching. It then resets the table's game
	 * state, brings the main hall to the front and only then asks the client to reconnect.
	 * SINGLE_TOP with CLEAR_TOP reuses an existing main hall and finishes the activities above it
	 * in the task, this one included. Exceptions inside the try are logged and not rethrown.
	 */
	protected void reconnect() {
		if(table.getGameState().imWatching()) {
			stopService(new Intent(this, NotificationService.class));
		}
		try {
			table.resetGameState();

			Intent i = new Intent(this, MainHallActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

			TCPClientHolder.getTCPClient(currentTcpClient).reconnect();
		} catch(Exception e) {
			Log.e("Cannot reconnect");
			e.printStackTrace();
		}
	}

	/**
	 * Menu ids. onUpdateMenu adds send logs, and onCreateMenu adds the others only in debug
	 * builds.
	 */
	private final int MENU_SENDLOGS = 101;

	private final int MENU_SIM_PROBLEMS = 102;
	private final int MENU_SIM_ERROR = 103;
	private final int MENU_SIM_URGE = 104;
	private final int MENU_SHOW_FREE_WIN = 105;
	private final int MENU_SHOW_TICKET_WIN = 106;
	private final int MENU_SIM_PROBLEMS_DELAYED = 107;

	@Override
	protected void onCreateMenu() {
		super.onCreateMenu();

		if(BaseApplication.getInstance().isDebugBuild()) {
			menu.addButton(MENU_SIM_URGE, R.string.simulate_urge_message, 0);
			menu.addButton(MENU_SHOW_FREE_WIN, R.string.show_free_win_dialog, 0);
			menu.addButton(MENU_SHOW_TICKET_WIN, R.string.show_ticket_win_dialog, 0);
			menu.addButton(MENU_SIM_PROBLEMS_DELAYED, R.string.break_connection_after_5s, 0);
			menu.addButton(MENU_SIM_PROBLEMS, R.string.simulate_connection_problems, 0);
			menu.addButton(MENU_SIM_ERROR, R.string.simulate_connection_error, 0);	
		}
	}

	@Override
	public void onMenuItemClick(int id) {
		// Ids not listed here fall through with no effect.
		switch(id) {
		case MENU_SIM_PROBLEMS:
			TCPClientHolder.getTCPClient(currentTcpClient).testConnectionError();
			break;
		case MENU_SIM_ERROR:
			TCPClientHolder.getTCPClient(currentTcpClient).testConnectionFailure();
			break;
		case MENU_SIM_URGE:
			// Feeds an urge straight into the current state, with no server message involved.
			getState().onUrgeReceived();
			break;
		case MENU_SHOW_FREE_WIN:

			// Sample free-win dialog. Its title is the "you" string, then the "won" string, then
			// "!", its body is two strings separated by a blank line, and it carries sharing data
			// built from the current state.
			String content = String.format("%s%s!", getString(R.string.you),
					getString(R.string.MB_WON));
			String message = getString(R.string.PLAY_MY_FREE_WIN);
			String message2 = getString(R.string.PLAY_GET_TICKETS);
			Messenger.FreeWinMessage m =
					new Messenger.FreeWinMessage(
							content,
							message + "\n\n" + message2,
							Sharing.createSharingObject(getState()));
			Messenger.getInstance().postMessage(m);
			break;
		case MENU_SHOW_TICKET_WIN:
			// Sample ticket-win dialog with a fixed result text, preceded by the coin sound.
			SoundEngine.getInstance().playSound(com.syvavex.base.SoundEngine.Sound.COIN, com.syvavex.base.SoundEngine.Category.GLOBAL);
			Messenger.TicketWinMessage ticketMsg = new Messenger.TicketWinMessage(getString(R.string.MB_RESULTSOF), "You won.\nReason: resign.", Sharing.createSharingObject(getState()));

			Messenger.getInstance().postMessage(ticketMsg, false);
			break;
		case MENU_SIM_PROBLEMS_DELAYED:
			// The Handler binds to the calling thread's looper, and the connection error is
			// triggered 5000 ms after the click.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					TCPClientHolder.getTCPClient(currentTcpClient).testConnectionError();
				}
			}, 5000);
			break;
		case MENU_SENDLOGS:
			// Mails the combined log to a fixed address, with the app identifier in the subject.
			sendLog("logs@mail.example",
					Game.getInstance().getAppIdentifier() + " logs", "");
			break;
		}
	}

	@Override
	protected void onUpdateMenu() {
		super.onUpdateMenu();
		
		// Send log option is offered only to permitted players in game 5
		menu.removeButton(MENU_SENDLOGS);
		// The button is removed above first, so repeated updates never add it twice and a player
		// who loses permission loses the entry.
		Player player = TCPClientHolder.getTCPClient(getCurrentTcpClient()).getDataProvider().getCurrentPlayer();
		if ( player != null && player.canSendLogs()) {
		  if (Game.getInstance().getGameId() == 5)
		    menu.addButtonAndRebuild(MENU_SENDLOGS, R.string.send_logs, R.drawable.ic_menu_send);
		}
	}


	/**
	 * Creates dst when it is missing; the output stream then truncates it, and src is transferred
	 * from position 0 for its full size. Both channels are closed in finally even when the
	 * transfer throws, and I/O errors propagate to the caller.
	 */
	private static void copyFile(File src, File dst) throws IOException {
		if(!dst.exists()) {
			dst.createNewFile();
		}

		FileChannel inChannel = null;
		FileChannel outChannel = null;

		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		} finally {
			if(inChannel != null) {
				inChannel.close();
			}
			if(outChannel != null) {
				outChannel.close();
			}
		}
	}


	/**
	 * Copies the combined log into the app's external files directory under a time-stamped name,
	 * then offers it as an attachment through ACTION_SEND. A failed copy shows an error and
	 * returns before any mail is attempted.
	 */
	private void sendLog(String email, String subject, String message) {
		File tempFile = null;
		try {
			File dir = getExternalFilesDir(null);
			// The kk pattern gives hours from 1 to 24, so the midnight hour is written as 24.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss");
			String fileName = format.format(new Date()) + ".log";

			tempFile = new File(dir, fileName);
			copyFile(AdvancedLogger.getCombinedLog(this), tempFile);

			Toast.makeText(this, tempFile.getAbsolutePath() + " saved.", Toast.LENGTH_LONG).show();

		} catch(Exception e) {
			MessageBox.show(this, R.string.error, "Cannot save logs to file. " + e.getMessage());
			Log.e("Cannot save log to file!");
			e.printStackTrace();
			return;
		}

		try {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + tempFile.getAbsolutePath()));
			emailIntent.setType("text/plain");

			startActivity(emailIntent);

		} catch(ActivityNotFoundException e) {
			MessageBox.show(this, R.string.error, "No mail application found. Cannot send logs.");
			Log.e("Cannot send log by mail!");
			e.printStackTrace();
		}
	}

	/**
	 * Stores a new purchase helper bound to the given context, the current activity and the
	 * billing key, for onActivityResult to use.
	 */
	public static void buyTickets(Context context) {
		mPurchaseHelper = new PurchaseHelper(context, getCurrentActivity(), BaseApplication.getInstance().getBillingApiKey());

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 10001 is forwarded, and mPurchaseHelper must already have been created
		// by buyTickets.
		if (requestCode == 10001) {
			mPurchaseHelper.onBaseActivityResult(requestCode, resultCode, data);
		}
	}

}
