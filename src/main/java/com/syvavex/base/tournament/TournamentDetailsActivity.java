/*
 * Shows one tournament received through the launching intent, keeps it current from the server,
 * and lets the user join, leave or enter its room. `updateInterface` redraws every view from the
 * shared `tournament` object. `UpdateTask` replaces that object's data with the server's bracket
 * data and then calls `updateInterface`. `ToggleTask` sends a signup or withdraw action and turns
 * the server's result code into a refresh, a dialog or a message. Each task has its own busy flag,
 * and the task's matching button is hidden while it runs, so a task is not started twice at once.
 * The tournament must be read from the intent before the first `updateInterface` call.
 */
package com.syvavex.base.tournament;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.model.Tournament;
import com.syvavex.base.model.Tournament.DoubleElimGrid;
import com.syvavex.base.model.Tournament.Participant;
import com.syvavex.base.model.Tournament.RoundRobinGrid;
import com.syvavex.base.model.Tournament.SingleElimGrid;
import com.syvavex.base.model.Tournament.Status;
import com.syvavex.base.purchaseUtils.PurchaseHelper;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SharedHTTPClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TournamentDetailsActivity extends BaseActivity {

	/**
	 * Intent extra key under which the caller must put a serializable `Tournament`; `onCreate`
	 * reads it without a null check.
	 */
	public final static String INTENT_PARAM_TOURNAMENT = "tournament";

	/**
	 * Single shared model object: `updateInterface` reads it, and `UpdateTask` overwrites its
	 * fields in place through `updateWithJson`.
	 */
	private Tournament tournament;

	private Button signupButton;
	private ProgressBar signupProgress;
	/**
	 * True from `ToggleTask.onPreExecute` until its `onPostExecute`; `toggleSignup` ignores taps
	 * while it is set.
	 */
	private boolean toggleSignupInProgress;

	private Button refreshButton;
	private ProgressBar refreshProgress;
	/**
	 * True from `UpdateTask.onPreExecute` until its `onPostExecute`; `onRefreshClicked` ignores
	 * calls while it is set, including the automatic one from `onResume`.
	 */
	private boolean updateInProgress;

	private Button enterRoomButton;
	private Button exitRoomButton;

	private TextView startTimeView;
	private TextView pairingView;
	private TextView timeControlView;
	private TextView entryFeeView;
	private TextView descriptionView;
	private TextView login;
	private ImageView avatarImage;

	private ViewGroup participantsContainer;

	private TextView finalsTitle;
	private ViewGroup finalsViewContainer;
	private TournamentGridView finalsView;

	private TextView winnerTitle;
	private ViewGroup winnerViewContainer;
	private TournamentGridView winnerView;

	private TextView losersTitle;
	private ViewGroup losersViewContainer;
	private TournamentGridView losersView;

	private ViewGroup tournamentTableViewContainer;
	private TournamentTableView tournamentTableView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tournament_details_activity);

		signupButton = (Button) findViewById(R.id.signupButton);
		signupProgress = (ProgressBar) findViewById(R.id.signupProgress);
		refreshButton = (Button) findViewById(R.id.refreshButton);
		refreshProgress = (ProgressBar) findViewById(R.id.refreshProgress);

		enterRoomButton = (Button) findViewById(R.id.enterRoomButton);
		// Both room buttons get the same fixed colour filter in multiply mode, which blends it
		// with their existing background.
		enterRoomButton.getBackground().setColorFilter(0x33FF0000, PorterDuff.Mode.MULTIPLY);
		exitRoomButton = (Button) findViewById(R.id.exitRoomButton);
		exitRoomButton.getBackground().setColorFilter(0x33FF0000, PorterDuff.Mode.MULTIPLY);

		startTimeView = (TextView) findViewById(R.id.startTimeView);
		pairingView = (TextView) findViewById(R.id.pairingView);
		timeControlView = (TextView) findViewById(R.id.timeControlView);
		entryFeeView = (TextView) findViewById(R.id.entryFeeView);
		descriptionView = (TextView) findViewById(R.id.descriptionView);
		login = (TextView) findViewById(R.id.login);
		avatarImage = (ImageView) findViewById(R.id.avatarImage);

		participantsContainer = (ViewGroup) findViewById(R.id.participantsContainer);

		finalsTitle = (TextView) findViewById(R.id.finalsBracketTitle);
		finalsViewContainer = (ViewGroup) findViewById(R.id.finalsGraphViewContainer);
		finalsView = (TournamentGridView) findViewById(R.id.finalsGraphView);

		winnerTitle = (TextView) findViewById(R.id.winnersBracketTitle);
		winnerViewContainer = (ViewGroup) findViewById(R.id.winnersGraphViewContainer);
		winnerView = (TournamentGridView) findViewById(R.id.winnersGraphView);

		losersTitle = (TextView) findViewById(R.id.losersBracketTitle);
		losersViewContainer = (ViewGroup) findViewById(R.id.losersGraphViewContainer);
		losersView = (TournamentGridView) findViewById(R.id.losersGraphView);

		tournamentTableViewContainer = (ViewGroup) findViewById(R.id.tournamentTableViewContainer);
		tournamentTableView = (TournamentTableView) findViewById(R.id.tournamentTableGraphView);

		// This must run before `updateInterface`, because every line there dereferences
		// `tournament`.
		tournament = (Tournament) getIntent().getSerializableExtra(INTENT_PARAM_TOURNAMENT);

		// The first draw uses whatever data came with the intent; fresher data arrives once
		// `onResume` starts the refresh.
		updateInterface();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to the screen triggers a server refresh; the null view is accepted because
		// `onRefreshClicked` never reads it.
		onRefreshClicked(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Rebuilds the whole screen from `tournament` on every call, so it is safe to call repeatedly:
	 * first it hides all bracket views, then it shows only those for the current grid type.
	 */
	private void updateInterface() {
		startTimeView.setText(tournament.getStartTime());
		if (tournament.getPairingType() == null) {
			pairingView.setVisibility(View.INVISIBLE);
		} else {
			pairingView.setVisibility(View.VISIBLE);
			pairingView.setText(tournament.getPairingType().getTitle());
		}
		timeControlView.setText(tournament.getTimeControl());
		entryFeeView.setText(tournament.getEntryFee());
		descriptionView.setText(tournament.getDescription());
		login.setText(tournament.getTournamentDirectorName());

		// The listener sets the bitmap whenever the avatar manager calls back, which may be after
		// later redraws of this screen.
		AvatarsManager.INSTANCE.loadAvatar(tournament.getTournamentDirectorId(), new AvatarsManager.OnAvatarLoadedListener() {
			@Override
			public void onAvatarLoaded(long userId, Bitmap bitmap) {
				avatarImage.setImageBitmap(bitmap);
			}
		});

		// An empty participant list hides the whole section, header included.
		if (tournament.getParticipants().size() == 0) {
			participantsContainer.setVisibility(View.GONE);
		} else {
			participantsContainer.setVisibility(View.VISIBLE);
			// Keeps child 0 and drops the rest before re-adding cells, so repeated refreshes don't
			// stack duplicate rows; with only the header present this removes zero views.
			participantsContainer.removeViews(1, participantsContainer.getChildCount() - 1); // 1st child is a header
			LayoutInflater inflater = LayoutInflater.from(this);
			for (Participant participant : tournament.getParticipants()) {
				ParticipantCell participantCell = (ParticipantCell) inflater.inflate(R.layout.tournament_participant_cell,
						participantsContainer, false);
				participantCell.setParticipant(participant);
				participantsContainer.addView(participantCell);
			}
		}

		// Signing up or withdrawing is offered only while the tournament is pending; the label
		// depends on whether the current user is already listed.
		if (tournament.getStatus() == Status.PENDING) {
			signupButton.setVisibility(View.VISIBLE);
			if (imParticipating()) {
				signupButton.setText(R.string.tournament_withdraw);
			} else {
				signupButton.setText(R.string.tournament_signup);
			}
		} else {
			signupButton.setVisibility(View.GONE);
		}

		// Reset every bracket and table view to GONE, so a grid type that changed between
		// refreshes leaves no stale view visible.
		finalsTitle.setVisibility(View.GONE);
		finalsView.setVisibility(View.GONE);
		finalsViewContainer.setVisibility(View.GONE);
		winnerTitle.setVisibility(View.GONE);
		winnerView.setVisibility(View.GONE);
		winnerViewContainer.setVisibility(View.GONE);
		losersTitle.setVisibility(View.GONE);
		losersView.setVisibility(View.GONE);
		losersViewContainer.setVisibility(View.GONE);
		tournamentTableViewContainer.setVisibility(View.GONE);
		tournamentTableView.setVisibility(View.GONE);

		// Once a grid exists, it replaces the plain participant list, even if that list was shown
		// just above.
		if (tournament.getGrid() != null) {
			participantsContainer.setVisibility(View.GONE);
			if (tournament.getGrid() instanceof SingleElimGrid) {
				SingleElimGrid singleElimGrid = (SingleElimGrid) tournament.getGrid();
				winnerView.setVisibility(View.VISIBLE);
				winnerViewContainer.setVisibility(View.VISIBLE);
				winnerView.setGrid(singleElimGrid);
			} else if (tournament.getGrid() instanceof DoubleElimGrid) {
				DoubleElimGrid doubleElimGrid = (DoubleElimGrid) tournament.getGrid();
				finalsTitle.setVisibility(View.VISIBLE);
				finalsView.setVisibility(View.VISIBLE);
				finalsViewContainer.setVisibility(View.VISIBLE);
				winnerTitle.setVisibility(View.VISIBLE);
				winnerView.setVisibility(View.VISIBLE);
				winnerViewContainer.setVisibility(View.VISIBLE);
				losersTitle.setVisibility(View.VISIBLE);
				losersView.setVisibility(View.VISIBLE);
				losersViewContainer.setVisibility(View.VISIBLE);
				finalsView.setGrid(doubleElimGrid.getFinalsBracket());
				winnerView.setGrid(doubleElimGrid.getWinnersBracket());
				losersView.setGrid(doubleElimGrid.getLosersBracket());
				// Of the three grid views, only the losers view gets this flag.
				losersView.setLosersBracket(true);
			} else if (tournament.getGrid() instanceof RoundRobinGrid) {
				tournamentTableViewContainer.setVisibility(View.VISIBLE);
				tournamentTableView.setVisibility(View.VISIBLE);
				tournamentTableView.setGrid((RoundRobinGrid) tournament.getGrid());
			}
		}

		// The current player may be null, so the admin check below guards against that.
		Player currentPlayer = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
		// `&&` binds tighter than `||`, so the buttons show either for a participant in an
		// unfinished tournament or for any admin. For example, an admin who is not signed up still
		// sees them for a finished tournament.
		if ((imParticipating() && tournament.getStatus() != Status.FINISHED)
				|| currentPlayer != null && currentPlayer.isAdmin()) {
			DataProvider dataProvider = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider();
			// The user counts as already in this room only when the data provider's current
			// tournament has the same id; otherwise "enter" is shown.
			if (dataProvider.getTournament() != null
					&& dataProvider.getTournament().getTourneyId() == tournament.getTourneyId()) {
				exitRoomButton.setVisibility(View.VISIBLE);
				enterRoomButton.setVisibility(View.GONE);
			} else {
				enterRoomButton.setVisibility(View.VISIBLE);
				exitRoomButton.setVisibility(View.GONE);
			}
		} else {
			enterRoomButton.setVisibility(View.GONE);
			exitRoomButton.setVisibility(View.GONE);
		}

	}

	/**
	 * Doubles as the refresh button handler and the internal refresh call; a refresh already
	 * running makes later calls no-ops.
	 */
	public void onRefreshClicked(View view) {
		if (!updateInProgress) {
			new UpdateTask().execute();
		}
	}

	/**
	 * Linear search of the participant list for the logged-in user's id; an empty list returns
	 * false.
	 */
	private boolean imParticipating() {
		long userId = HTTPClient.getInstance().getUserId();
		for (Participant participant : tournament.getParticipants()) {
			if (participant.userId == userId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Chooses the action from the current participant list, so it depends on the last refresh
	 * having updated `tournament`.
	 */
	public void toggleSignup(View view) {
		if (toggleSignupInProgress) {
			return;
		}
		if (imParticipating()) {
			withdraw(false);
		} else {
			signup();
		}
	}

	private void signup() {
		new ToggleTask("tourney_signup", false).execute();
	}

	/**
	 * With `force` true the request carries a `force=1` parameter; it is only sent after the user
	 * confirms the warning in `showWithdrawWarning`.
	 */
	private void withdraw(boolean force) {
		new ToggleTask("tourney_withdraw", force).execute();
	}

	/**
	 * Shown for result codes 60 and 65; the positive button starts the ticket purchase flow.
	 */
	private void proposeTickets() {
		// The dialog is shown only while this activity is the current one, because the task may
		// finish after the user has navigated elsewhere.
		if (getCurrentActivity() == this) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning);
			builder.setMessage(R.string.tournament_error_no_money);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.buy_tickets, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					buyTickets();
				}
			});

			AlertDialog dlg = builder.create();
			dlg.show();
		}
	}

	PurchaseHelper mPurchaseHelper;

	/**
	 * Creating the helper is the whole action here; the same instance is used later by
	 * `onActivityResult`.
	 */
	public void buyTickets() {
		mPurchaseHelper = new PurchaseHelper(this, this, BaseApplication.getInstance().getBillingApiKey());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request code is forwarded to the purchase helper; other results are left to
		// the base class.
		if (requestCode == 10001) {
			mPurchaseHelper.onBaseActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Shown for result code 74; confirming repeats the withdrawal with `force` set.
	 */
	private void showWithdrawWarning() {
		if (getCurrentActivity() == this) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning);
			builder.setMessage(R.string.tournament_error_loose_half);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					withdraw(true);
				}
			});
			AlertDialog dlg = builder.create();
			dlg.show();
		}
	}

	/**
	 * Joins the room through the current TCP client before switching screens, then returns to the
	 * main hall.
	 */
	public void enterTournamentRoom(View view) {
		TCPClientHolder.getTCPClient(currentTcpClient).connectToTournament(tournament);
		Intent intent = new Intent(this, MainHallActivity.class);
		// CLEAR_TOP together with SINGLE_TOP reuses an existing main hall instance and closes
		// every activity above it, this one included.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Mirror of `enterTournamentRoom`: leaves the room through the TCP client, then returns to the
	 * main hall the same way.
	 */
	public void exitTournamentRoom(View view) {
		TCPClientHolder.getTCPClient(currentTcpClient).leaveTournamentRoom();
		Intent intent = new Intent(this, MainHallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Downloads bracket data with a GET request; `onPreExecute` and `onPostExecute` run on the UI
	 * thread, and only the request runs in the background.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set synchronously inside `execute()`, so a second call to `onRefreshClicked` made
			// before the result arrives is rejected.
			updateInProgress = true;
			refreshButton.setVisibility(View.INVISIBLE);
			refreshProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
			// The request carries the tournament id and game id, plus the user name and session
			// from the HTTP client singleton, with `do=tourney_brackets` as the action.
			urlParameters.add(new BasicNameValuePair("tid", Long.toString(tournament.getTourneyId())));
			urlParameters.add(new BasicNameValuePair("gameid", Integer.toString(Game.getInstance().getGameId())));
			urlParameters.add(new BasicNameValuePair("usr", HTTPClient.getInstance().getUser()));
			urlParameters.add(new BasicNameValuePair("sid", HTTPClient.getInstance().getSession()));
			urlParameters.add(new BasicNameValuePair("do", "tourney_brackets"));

			try {
				HttpResponse response = SharedHTTPClient.executeGet("https://www.boardhall.example/cgi-bin/api.plx",
						urlParameters);
				// Only a 200 response has its body returned; any other status, or an exception,
				// falls through to null.
				if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return InputStreamUtils.toString(response.getEntity().getContent());
				}
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					e.printStackTrace();
				}
			}
			return null;
		};

		/**
		 * Clears the busy state before parsing, so a failed parse doesn't leave the refresh button
		 * hidden.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			updateInProgress = false;
			refreshButton.setVisibility(View.VISIBLE);
			refreshProgress.setVisibility(View.INVISIBLE);
			try {
				// A null or malformed result throws here; the exception is caught, and the screen
				// is redrawn from the unchanged data.
				JSONObject json = new JSONObject(result);
				tournament.updateWithJson(json);
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.e("Cannot update tournament");
					e.printStackTrace();
				}
			}
			updateInterface();
		}
	}

	/**
	 * Runs the signup or withdraw action named in `method` and returns the server's numeric result
	 * code.
	 */
	private class ToggleTask extends AsyncTask<Void, Void, Integer> {

		private String method;
		private boolean force;

		public ToggleTask(String method, boolean force) {
			this.method = method;
			this.force = force;
		}

		@Override
		protected void onPreExecute() {
			// Hiding the button and setting the flag together block repeat taps until
			// `onPostExecute` restores both.
			toggleSignupInProgress = true;
			signupButton.setVisibility(View.INVISIBLE);
			signupProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				HashMap<String, String> argumentsMap = new HashMap<String, String>();
				argumentsMap.put("tid", Long.toString(tournament.getTourneyId()));
				if (force) {
					argumentsMap.put("force", "1");
				}
				// Reads the `code` entry of the action's response as an int; a missing or
				// non-numeric code throws and is caught below.
				return Integer.parseInt(ApiWrapper.requestAction(method, argumentsMap).get("code"));
			} catch (Exception e) {
				// Any failure becomes 999, which no case matches, so the user sees the
				// unknown-error message.
				return 999;
			}
		};

		protected void onPostExecute(Integer result) {
			// A balance refresh is requested after every attempt, whether or not it succeeded.
			HTTPClient.getInstance().refreshBalance();
			toggleSignupInProgress = false;
			signupButton.setVisibility(View.VISIBLE);
			signupProgress.setVisibility(View.INVISIBLE);

			// A `msgId` of 0 means no message box; cases that open their own dialog, and success,
			// leave it at 0.
			int msgId = 0;
			int titleId = R.string.error;
			// server result codes
			switch (result) {
			// Success needs no message; the refresh redraws the signup button with its new label.
			case 0:
				onRefreshClicked(null);
				break; // OK
			// Codes 60 and 65 both lead to the ticket purchase offer instead of an error message.
			case 60:
				proposeTickets();
				break;
			case 59:
				msgId = R.string.tournament_error_no_tourney_id;
				break;
			case 61:
				msgId = R.string.tournament_error_tourney_is_locked;
				break;
			case 62:
				msgId = R.string.tournament_error_tourney_not_found;
				break;
			case 63:
				msgId = R.string.tournament_error_tourney_not_pendinig;
				break;
			case 64:
				msgId = R.string.tournament_error_already_signed_up;
				break;
			case 65:
				proposeTickets();
				break;
			case 68:
				msgId = R.string.tournament_error_already_started;
				break;
			case 69:
				msgId = R.string.tournament_error_no_tourney_id;
				break;
			case 70:
				msgId = R.string.tournament_error_incorrect_tourney_id;
				break;
			case 71:
				msgId = R.string.tournament_error_tourney_not_pendinig;
				break;
			case 72:
				msgId = R.string.tournament_error_not_signed_up;
				break;
			case 73:
				msgId = R.string.tournament_error_already_started;
				break;
			// Code 74 asks the user to confirm, then the withdrawal is repeated with `force` set.
			case 74:
				showWithdrawWarning();
				break;
			default:
				msgId = R.string.tournament_error_unknown;
				break;
			}

			// The message box also waits for this activity to be the current one, like the dialogs
			// above; otherwise the message is dropped.
			if (msgId != 0 && getCurrentActivity() == TournamentDetailsActivity.this) {
				MessageBox.show(TournamentDetailsActivity.this, titleId, msgId);
			}
		}
	}

	@Override
	public boolean isAuthorizationRequires() {
		return true;
	}
}
