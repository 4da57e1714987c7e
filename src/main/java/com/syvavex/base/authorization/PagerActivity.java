/*
 * Shows pager messages and challenges that arrive in the intent as serialized lists. Section
 * headers appear only when both kinds are present. The nested types build messages and challenges
 * from JSON objects. Message timestamps are parsed with a fixed US-English pattern in the New York
 * zone and shown in the app's locale and the device zone. The adapter flattens both lists into one
 * position space, and getItem returns null for header rows, which getItemViewType uses to pick the
 * header kind. Tapping a challenge opens a web page built from the game, challenge, user and
 * session; no other row is clickable.
 */
package com.syvavex.base.authorization;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.support.ContactUsActivity;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PagerActivity extends BaseActivity  {

	static public class PagerMessage implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private int age;
		private String text;
		private Date timestamp;
		
		/**
		 * Age is optional and stays 0 when absent. Message is required, so a missing key throws
		 * JSONException. An unparseable TimeStamp falls back to the current time instead of
		 * failing the whole message.
		 */
		public PagerMessage(JSONObject json) throws JSONException
		{
			if (json.has("Age"))
				age = json.getInt("Age");
			text = json.getString("Message");
			try
			{
				timestamp = dateFormat.parse(json.getString("TimeStamp"));
			}
			catch (ParseException x)
			{
				timestamp = new Date();
			}
		}

		public int getAge()
		{
			return age;
		}
		
		public String getText()
		{
			return text;
		}
		
		public Date getTimestamp()
		{
			return timestamp;
		}
		
		/**
		 * Formats in the app's locale and the device time zone, so the shown time can differ from
		 * the server's string.
		 */
		public String formatTimestamp()
		{
			return outputFormat.format(timestamp);
		}
	};

	static public class Challenge implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		private String id;
		private String issuerName;
		private int gameId;
		
		/**
		 * All three keys are required; any missing one throws JSONException.
		 */
		public Challenge(JSONObject json) throws JSONException, ParseException
		{
			id = json.getString("ChallengeID");
			issuerName = json.getString("IssuerName");
			gameId = json.getInt("GameID");
		}
		
		public boolean isRelatedToCurrentGame()
		{
			return Game.getInstance().getGameId() == gameId;
		}
		
		public String getIssuerName()
		{
			return issuerName;
		}
		
		public String getId()
		{
			return id;
		}
		
	};
	
	public static final String INTENT_PARAM_MESSAGES = "messages";
	public static final String INTENT_PARAM_CHALLENGES = "challenges";
	/**
	 * Parses server timestamps made of abbreviated month, day, four-digit year and 12-hour time
	 * with an AM/PM marker, using US English month names.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy h:mma", Locale.US);
	private static SimpleDateFormat outputFormat;
	
	/**
	 * Runs when the class is first used and reads the locale string through the application
	 * instance, so BaseApplication must already exist by then.
	 */
	static
	{
		dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
		String lang = BaseApplication.getInstance().getString(R.string.locale);
		outputFormat = new SimpleDateFormat("MMM dd h:mma", new Locale(lang));
		outputFormat.setTimeZone(TimeZone.getDefault());
	}
	
	private TextView titleView;
	private ListView listView;
	
	private ArrayList<PagerMessage> messages;
	private ArrayList<Challenge> challenges;
	
	private Adapter adapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Both extras must be present. A missing one is null, and the size check and the Adapter
		// copy below would then throw.
		messages = (ArrayList<PagerMessage>)getIntent().getSerializableExtra(INTENT_PARAM_MESSAGES);
		challenges = (ArrayList<Challenge>)getIntent().getSerializableExtra(INTENT_PARAM_CHALLENGES);
		
		setContentView(R.layout.pager_activity);
		
		titleView = (TextView)findViewById(R.id.titleView);
		listView = (ListView)findViewById(R.id.listView);
		
		if (messages.size() > 1)
			titleView.setText(R.string.pager_title_multiple);
		else
			titleView.setText(R.string.pager_title);
		
		adapter = new Adapter(this, messages, challenges);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 
				// getItem returns null for headers, so only challenge rows pass this instanceof
				// check. isEnabled also keeps the other rows from being clicked.
				Object obj = adapter.getItem(position);
				
				if (obj instanceof Challenge)
				{
					Challenge c = (Challenge)obj;
					
					HTTPClient httpClient = HTTPClient.getInstance();
					
					// User and session are URI-encoded because they are placed into query
					// parameters.
					String url = String.format("https://www.game-site.example/cgi-bin/challenge.plx?" + 
							           "gid=%d&chid=%s&partner=AA&a_usr=%s&a_sid=%s", Game.getInstance().getGameId(), c.getId()
							           , Uri.encode(httpClient.getUser()), Uri.encode(httpClient.getSession()));
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
			}
		});
	}

	public void showContactUs( View view )
	{
		startActivity( new Intent( this, ContactUsActivity.class ) );
	}
	
	public void close(View view)
	{
		finish();
	}

	/**
	 * Flattens messages, then challenges, into one list. With both kinds present, the rows are:
	 * message header, messages, challenge header, challenges. With only one kind there are no
	 * headers.
	 */
	private class Adapter extends BaseAdapter
	{

		private static final int VIEW_TYPE_MESSAGE_HEADER = 0; 
		private static final int VIEW_TYPE_MESSAGE_CELL = 1; 
		private static final int VIEW_TYPE_CHALLENGE_HEADER = 2; 
		private static final int VIEW_TYPE_CHALLENGE_CELL = 3;
		
		private ArrayList<PagerMessage> messages;
		private List<Challenge> challenges;
		private Context context;
		
		public Adapter(Context context, List<PagerMessage> messages, List<Challenge> challenges)
		{
			this.context = context;
			// Copies the lists so that later changes to the activity's lists do not alter the
			// rows.
			this.messages = new ArrayList<PagerMessage>(messages);
			this.challenges = new ArrayList<Challenge>(challenges);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) 
		{			
			switch(getItemViewType(position))
			{
			case VIEW_TYPE_MESSAGE_HEADER:
			{
				TextView cell = (TextView)convertView;
				if (cell == null)
					cell = (TextView)LayoutInflater.from(context).inflate(R.layout.message_header, parent, false);
				
				cell.setText(R.string.pager_messages_section_header);
				
				return cell;
			}
			case VIEW_TYPE_MESSAGE_CELL:
			{
				PagerMessageCell cell = (PagerMessageCell)convertView;
				if (cell == null)
					cell = (PagerMessageCell)LayoutInflater.from(context).inflate(R.layout.pager_message_cell, parent, false);
				
				cell.setMessage((PagerMessage) getItem(position));
				
				return cell;
			}
			case VIEW_TYPE_CHALLENGE_HEADER:
			{
				TextView cell = (TextView)convertView;
				if (cell == null)
					cell = (TextView)LayoutInflater.from(context).inflate(R.layout.message_header, parent, false);
				
				cell.setText(R.string.pager_challenges_section_header);
				
				return cell;
			}
			case VIEW_TYPE_CHALLENGE_CELL:
			{
				ChallengeCell cell = (ChallengeCell)convertView;
				if (cell == null)
					cell = (ChallengeCell)LayoutInflater.from(context).inflate(R.layout.challenge_cell, parent, false);
				
				cell.setChallenge((Challenge)getItem(position));
				
				return cell;
			}
			default:
				throw new RuntimeException("Position " + position + " messages: " + messages.size() + " challenges: " + challenges.size());
			}
		}
		
		private boolean showHeaders()
		{
			return messages.size() > 0 && challenges.size() > 0;
		}

		/**
		 * For example, 2 messages and 3 challenges give 1+2+1+3 = 7 rows, while 2 messages and no
		 * challenges give just 2.
		 */
		public int getCount()
		{
			int count = 0;
			
			if (showHeaders())
			{
				if (messages.size() > 0)
					count += 1 + messages.size();
				if (challenges.size() > 0)
					count += 1 + challenges.size();
			}
			else
			{
				count += messages.size() + challenges.size();
			}
				
			return count;
		}

		/**
		 * Walks the message block and then the challenge block, shifting the position past each
		 * header and block; a header lands at -1 within its block and returns null. With 2
		 * messages and 3 challenges, position 3 becomes 2, misses the message range and drops to
		 * 0, then becomes -1 after the challenge header, so it returns null. Position 4 ends at 0
		 * and returns the first challenge.
		 */
		public Object getItem(int position)
		{
			if (messages.size() > 0)
			{
				if (showHeaders()) position--;
				
				if (position >= 0 && position < messages.size())
					return messages.get(position);
				position -= messages.size();
			}
			if (challenges.size() > 0)
			{
				if (showHeaders()) position--;
				
				if (position >= 0 && position < challenges.size())
					return challenges.get(position);
				position -= challenges.size();
			}
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public int getItemViewType(int position) 
		{
			// A null item is a header. Position 0 with messages present is the message header, and
			// any other null is the challenge header.
			Object item = getItem(position);
			if (item == null)
			{
				if (messages.size() > 0 && position == 0)
					return VIEW_TYPE_MESSAGE_HEADER;
				else
					return VIEW_TYPE_CHALLENGE_HEADER;
			}
			else if (item instanceof PagerMessage)
				return VIEW_TYPE_MESSAGE_CELL;
			else if (item instanceof Challenge)
				return VIEW_TYPE_CHALLENGE_CELL;
			else
				throw new RuntimeException("Position " + position + " messages: " + messages.size() + " challenges: " + challenges.size());
		}
		
		@Override
		public boolean isEnabled(int position) 
		{
			return getItem(position) instanceof Challenge;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		/**
		 * Must match the four VIEW_TYPE constants, whose values have to stay within 0 to 3 for the
		 * list's view recycling.
		 */
		@Override
		public int getViewTypeCount() {
			return 4;
		}
		
	}
	
	@Override
	public boolean isAuthorizationRequires()
	{
		return true;
	}

}
