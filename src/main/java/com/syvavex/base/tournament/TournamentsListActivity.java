/*
 * Shows the game's tournaments from the server as a list, with a status header row before each
 * group; tapping a tournament opens its details. onCreate sets up an empty adapter and starts a
 * background task that sends a "tourneys" request with the game id, plus an acc flag when the
 * intent carries a tournament type. The task parses the reply's "P" field as a JSON array, sorts
 * it and refills the adapter; any failure shows an error box instead. The adapter mixes Tournament
 * and Tournament.Status items and picks a cell or header view by item type.
 */
package com.syvavex.base.tournament;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.model.Tournament;
import com.syvavex.base.model.TournamentType;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SafeProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * List of the game's tournaments grouped by status. Optional extra "INTENT_PARAM_TOURNAMENT_TYPE"
 * (ordinal of {@link TournamentType}).
 */
public class TournamentsListActivity extends BaseActivity {
	/**
	 * The value is an int ordinal of TournamentType, not the enum itself.
	 */
	public static final String INTENT_PARAM_TOURNAMENT_TYPE = "INTENT_PARAM_TOURNAMENT_TYPE";

	private Adapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tournaments_list_layout);

		// Starts empty and is filled only in onPostExecute.
		adapter = new Adapter(this, new ArrayList<Object>());
		ListView listView = (ListView) findViewById(R.id.tournamentsList);
		listView.setAdapter(adapter);
		// Headers are disabled through isEnabled, so clicks reach only tournament rows and the
		// Tournament cast holds.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(TournamentsListActivity.this, TournamentDetailsActivity.class);
				intent.putExtra(TournamentDetailsActivity.INTENT_PARAM_TOURNAMENT, (Tournament) adapter.getItem(position));
				startActivity(intent);
			}
		});
		// Runs on every onCreate, so a recreated activity loads the list again.
		new GetTournamentsTask().execute();
	}

	private class GetTournamentsTask extends AsyncTask<Void, Void, Map<String, String>> {
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute.
		 */
		ProgressDialog d;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			d = SafeProgressDialog.show(TournamentsListActivity.this, getString(R.string.loading), getString(R.string.wait));
		}

		@Override
		protected Map<String, String> doInBackground(Void... params) {
			try {
				Map<String, String> tournamentsRequestParams = new HashMap<String, String>();
				tournamentsRequestParams.put("gameid", Integer.toString(Game.getInstance().getGameId()));
				// Without the extra, no acc parameter is sent. With it, only the CRIBBAGE_ACC
				// ordinal gives "1" and any other value gives "0"; ordinal 0 (CRIBBAGE_REGULAR),
				// for example, sends "0".
				if (getIntent().hasExtra(INTENT_PARAM_TOURNAMENT_TYPE)) {
					boolean acc = getIntent().getIntExtra(INTENT_PARAM_TOURNAMENT_TYPE, 0) == TournamentType.CRIBBAGE_ACC.ordinal();
					tournamentsRequestParams.put("acc", acc ? "1" : "0");
				}
				return ApiWrapper.requestAction("tourneys", tournamentsRequestParams);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			super.onPostExecute(result);
			// Dismissed before parsing so the dialog closes even when parsing fails.
			d.dismiss();
			try {
				ArrayList<Tournament> tournaments = new ArrayList<Tournament>();
				JSONArray arr = new JSONArray(result.get("P"));
				for (int i = 0; i < arr.length(); i++) {
					tournaments.add(new Tournament(arr.getJSONObject(i)));
				}
				// sorted by status, then by start time
				Collections.sort(tournaments);

				// Cleared only after parsing and sorting succeed, so a parse error leaves the
				// previous rows in place.
				adapter.clear();
				// Starting from null gives the first tournament a header, and a new header follows
				// each change of status: statuses A, A, B give header A, t, t, header B, t. This
				// depends on the sort keeping equal statuses together.
				Tournament.Status status = null;
				for (Tournament t : tournaments) {
					if (t.getStatus() != status) {
						status = t.getStatus();
						adapter.add(status);
					}
					adapter.add(t);
				}
			} catch (Exception e) {
				// The stack trace is printed only when logging is on.
				if (Log.LOG_ENABLED)
					e.printStackTrace();
				MessageBox.show(TournamentsListActivity.this, R.string.error, R.string.try_again);
			}
		}
	}

	/** Holds the status headers ({@link Tournament.Status}) and the tournaments. */
	private class Adapter extends ArrayAdapter<Object> {

		/**
		 * The layout id goes to ArrayAdapter, but getView inflates its own views for each type.
		 */
		public Adapter(Context context, List<Object> list) {
			super(context, R.layout.tournament_cell, list);
		}

		@Override
		public int getViewTypeCount() {
			// Two view types make the list recycle a view only for an item of the same kind, which
			// keeps the convertView casts in getView valid.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// 0 for tournament cells, 1 for status headers.
			return getItem(position) instanceof Tournament ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position) instanceof Tournament;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			if (item instanceof Tournament) {
				TournamentCell cell = convertView != null ? (TournamentCell) convertView
						: (TournamentCell) getLayoutInflater().inflate(R.layout.tournament_cell, parent, false);
				cell.setTournament((Tournament) item);
				return cell;
			}
			// Any item that is not a Tournament is taken to be a Status header.
			TournamentHeader header = convertView != null ? (TournamentHeader) convertView
					: (TournamentHeader) getLayoutInflater().inflate(R.layout.tournament_header, parent, false);
			header.setStatus((Tournament.Status) item);
			return header;
		}
	}

	@Override
	public boolean isAuthorizationRequires() {
		return true;
	}
}
