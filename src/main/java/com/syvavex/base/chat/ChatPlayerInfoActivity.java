/*
 * Shows one player's profile, statistics, table status and a private chat with that player, and
 * lets the user invite, join, watch or send messages. onCreate looks up the player by the pid in
 * the intent through the current connection's data provider, binds the views, then sends finger
 * and lag requests for that pid. onResume points the mini chat at the two participant pids and
 * registers country, lag and table listeners; countryChange and lagChange call refresh, and
 * onPause removes the listeners again. refresh rewrites the fields from the Player object and can
 * run any number of times. Inviting and sending are throttled by static counters shared by every
 * instance of this activity.
 */
package com.syvavex.base.chat;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.UserHelper;

import java.util.ArrayList;
import java.util.List;

public class ChatPlayerInfoActivity extends BaseActivity implements DataProvider.CountryListener, DataProvider.LagListener, BaseTable.OnTableChangedListener {
    /**
     * Intent key for the player's pid. It is read with a default of 0, and if no player is found
     * for the pid, onCreate finishes the activity.
     */
    public static final String PLAYER_EXTRA = "PLAYER_EXTRA";
	/**
	 * Only when this boolean extra is true is the user's own table loaded, and the invite button
	 * is shown only if that table exists.
	 */
	public static final String INTENT_EXTRA_SHOW_INVITE_BUTTON = "show_invite_button";
	
	/**
	 * Set once in onCreate and never reassigned; after the null check there, every other method
	 * assumes it is non-null.
	 */
	private Player player;
    
	EditText loginEdit;
    EditText countryEdit;
    EditText totalGamesEdit;
    EditText ratingEdit;
    EditText wonEdit;
    EditText lostEdit;
    EditText drawEdit;
    EditText maxRatingEdit;
    EditText statusEdit;
    EditText tourneysEdit;
    EditText miniTourneysEdit; 
    EditText ladderRankingEdit; 
    EditText netDelayEdit;
    
    //
    // rating fields
    //
    ImageView ratingColor;
    
    /**
     * These labels, like ratingColor, are bound only when the game id is 9, so they stay null
     * otherwise; refresh touches them only under the same test.
     */
    TextView ratingStaticText1;
    TextView ratingStaticText2;
    TextView ratingStaticText3;
    TextView ratingStaticText4;
    TextView ratingStaticText5;
    
    Button joinButton;
    Button watchButton;
    Button inviteButton;
    
    TextView privateChatHeader;
    
    EditText messageText;
    Button addSmileyButton;
    Button sendMessageButton;
    
    /**
     * Holds the currently-playing label and the join and watch buttons; refresh hides the whole
     * box when the player sits at no table.
     */
    ViewGroup box;
    
    ImageView countryFlagImage;
    ImageView avatarImage;
    
    TextView currentlyPlayingLabel;
    
    private MiniChatView miniChat;
    
    /**
     * The user's own table, loaded only when the invite button was requested. Being non-null also
     * decides whether this activity listens for table changes in onResume and onPause.
     */
    private BaseTable table;
 
    /**
     * Applied after smiley codes replace displayed smileys, so the cap counts the coded text that
     * is sent.
     */
    static final int MAX_CHAT_STR_LEN = 1000;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	if (Game.getInstance().getGameId() != 9) // 9 is mahjong
    		setContentView(R.layout.chat_player_info);
    	else
    		setContentView(R.layout.chat_player_info_mahjong);
    	
    	// The lookup runs before the null check below, and a missing player ends the activity
    	// before any view is touched.
    	player = TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().getPlayer(getIntent().getIntExtra(PLAYER_EXTRA, 0));
    	
    	if (getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_INVITE_BUTTON, false))
    		table = TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().getMyTable(); // set table only if needed
    	
    	// Must stay before initControls, which reads player.isBotPlayer().
    	if (player == null) {
    		finish();
    		return;
    	}

    	inviteButton = (Button) findViewById(R.id.inviteButton);
    	
    	if (table != null) {
    		inviteButton.setVisibility(View.VISIBLE);
    		inviteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					invite();
				}
			});
		} else
			inviteButton.setVisibility(View.GONE);
    	
    	initControls();
    	
    	// Both requests target only this player's pid; the lag request passes -1 and 0L with
    	// LAG_REQ.
    	TCPClientHolder.getTCPClient(this.currentTcpClient).sendFingerPid(player.getPid());
    	TCPClientHolder.getTCPClient(this.currentTcpClient).sendLagMode(TCPClient.LagMode.LAG_REQ, player.getPid(), -1, 0L);
    }   
   
    @Override
    protected void onResume() {
        super.onResume();
        
        // The private chat needs the current player's pid as its second participant, so without a
        // current player the screen closes instead.
        Player currPlayer = TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().getCurrentPlayer();
        if (currPlayer == null) {
            finish();
            return;
        }
        
        List<Integer> participants = new ArrayList<Integer>();
        // MiniChatView keeps only lines whose sender and receiver are both in this list, which
        // limits it to messages between these two players.
        participants.add(player.getPid());
        participants.add(currPlayer.getPid());
        
        miniChat.setPrivateParticipants(participants);
        miniChat.setDataSource(TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider());
        TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().addCountryListener(this);
    	TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().addLagListener(this);
        
        // Registered only when the table field was set in onCreate, matching the guarded removal
        // in onPause.
        if (table != null)
        	table.addOnTableChangedListener(this);
        
        // Redraws everything on each resume, so data that changed while the screen was paused is
        // shown.
        refresh();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Undoes each registration made in onResume, so no listener calls refresh while the
        // activity is not in the foreground.
        TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().removeCountryListener(this);
        TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().removeLagListener(this);
        if (table != null)
        	table.removeOnTableChangedListener(this);
    }
    
    /**
     * Times are in seconds as doubles. Because these fields are static, the throttle state
     * survives closing and reopening this screen.
     */
    private static double inviteLastUse = 0;
    private static double sendMessageLastUse = 0;
    private static int inviteUseCount = 0;
    private static int sendMessageUseCount = 0;
    
    /**
     * Drops calls within 0.5 s of the last accepted one, and allows three per burst until 5 s pass
     * without an accepted call. Trace: calls at t=10, 11 and 12 raise the count to 1, 2 and 3 and
     * succeed. At t=13 the count goes to 4 and the call is skipped, with inviteLastUse still 12.
     * At t=17.5 the gap exceeds 5, so the count resets and the call succeeds.
     */
    private void invite() {
		if (System.currentTimeMillis() / 1000.0 - inviteLastUse > 0.5) {
    		if (System.currentTimeMillis() / 1000.0 - inviteLastUse > 5)
    			inviteUseCount = 0;
    		
    		// Post-increment compares the old count, so counts 0, 1 and 2 pass. The increment also
    		// happens on rejected calls, which keeps the count at 3 or more until the 5 s reset.
    		if (inviteUseCount++ < 3) {
    		
				inviteLastUse = System.currentTimeMillis() / 1000.0;
				
	    		// Reads the table again rather than using the field, so the invite goes to the
	    		// table the user sits at when clicking.
	    		BaseTable table = TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().getMyTable();
	    		if (table == null) {
	    			// On this early return the timestamp and count have already been updated, so a
	    			// failed attempt still uses a slot.
	    			MessageBox.show(this, R.string.error, R.string.TABLE_NONEXIST);
	    			return;
	    		}
					TCPClientHolder.getTCPClient(this.currentTcpClient).sendInvite(player.getPid(), table.getTid(), InviteType.IND);
	
				// Echoes a confirmation line into the chat for that table id, in addition to the
				// toast.
				TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().showMessage("> " + BaseApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT), table.getTid(), 0);				
				Toast.makeText(this, R.string.TABLE_INVITATION_SENT, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Each field is overwritten from the current Player state, which is why listener callbacks can
	 * simply call this again.
	 */
	private void refresh() {
        loginEdit.setText(player.getName());
        avatarImage.setImageBitmap(player.getAvatar(Player.AvatarSize.MEDIUM));
        ratingEdit.setText(Integer.toString(player.getRating()));
        
        // Rating bands exist only in the game-9 layout; this test must stay the same as the one in
        // initControls, or the unbound fields are null.
        if (Game.getInstance().getGameId() == 9) {
        	ratingColor.setImageDrawable(UserHelper.getRatingDrawableByRatingPoint(this, player.getRating()));
        	ratingStaticText1.setText(getString(R.string.player_info_rating) + " < 900");
        	ratingStaticText2.setText(getString(R.string.player_info_rating) + " < 1250");
        	ratingStaticText3.setText(getString(R.string.player_info_rating) + " < 1600");
        	ratingStaticText4.setText(getString(R.string.player_info_rating) + " < 1900");
        	ratingStaticText5.setText(getString(R.string.player_info_rating) + " \u2265 1900");
        }
        
        countryEdit.setText(player.getCountry());
        // A lag of 0 leaves the field blank, anything above 100000 shows "Unknown", and otherwise
        // it is divided by 1000, so 250 shows "0.250s".
        if (player.getLag() == 0)
        	netDelayEdit.setText("");
        else if (player.getLag() > 100000)
        	netDelayEdit.setText("Unknown");
        else
        	netDelayEdit.setText(String.format("%.3fs", player.getLag() / 1000.0f));
        
        // Statistics can be null, and then these fields keep whatever text they already had.
        if (player.getStatistics() != null) {
        	totalGamesEdit.setText(Integer.toString(player.getStatistics().nGames));
        	wonEdit.setText(Integer.toString(player.getStatistics().nWin));
        	lostEdit.setText(Integer.toString(player.getStatistics().nLost));
        	drawEdit.setText(Integer.toString(player.getStatistics().nDraw));
        	maxRatingEdit.setText(Integer.toString(player.getStatistics().maxRating));
            ladderRankingEdit.setText(Integer.toString(player.getStatistics().ladderPos));
        	// The format string gets four tourney counts in order, and the mini-tourney format
        	// below gets two.
        	tourneysEdit.setText(String.format(getString(R.string.player_info_tourneys_format), player.getStatistics().nTr, player.getStatistics().nTr1, player.getStatistics().nTr2, player.getStatistics().nTr3));
            miniTourneysEdit.setText(String.format(getString(R.string.player_info_mini_tourneys_format), player.getStatistics().nMt, player.getStatistics().nMtWin));
        }
        
        StringBuilder status = new StringBuilder();
        final BaseTable table = player.getTable();
        if (table != null) {
	        // A seat of 2 or more counts as watching. Otherwise the status is playing when every
	        // seat is playing, or waiting if not, and the chosen string is filled with the table
	        // number.
	        String seat = player.getSeat(table) >= 2 ? getString(R.string.player_status_watching_full) : table.isAllPlaying() ? getString(R.string.player_status_playing_full) : getString(R.string.player_status_waiting_full);
	        status.append(String.format(seat, table.getTableNumber()));
        } else {
        	status.append(getString(R.string.player_status_idle));
        }
        
        // The registered tag is added only for VIP players, and the tickets tag only when such a
        // player is also a money player.
        if (player.isVip()) {
        	status.append(' ');
        	status.append(getString(R.string.player_status_registered));
        	if (player.isMoneyPlayer()) {
        		status.append(" / ");
        		status.append(getString(R.string.player_status_tickets));
        	}
        }
        
        statusEdit.setText(status);
        
        if (player.getCountryCode() != null) {
			try {
				// The drawable is looked up by the lower-cased country code as a resource name.
				int id = getResources().getIdentifier(player.getCountryCode().toLowerCase(), "drawable", getPackageName());
				// getIdentifier returns 0 when no resource has that name; throwing sends the case
				// to the catch below, which logs it and leaves the flag unchanged.
				if (id == 0) throw new Resources.NotFoundException(player.getCountryCode());
						
				countryFlagImage.setImageResource(id);
				countryFlagImage.setVisibility(View.VISIBLE);
				countryFlagImage.setBackgroundColor(Color.RED);
			} catch (Exception e) {
				Log.e("Cannot find flag for country: " + player.getCountryCode());
				e.printStackTrace();
			}
		}
        
        if (player.getTable() != null) {
	        box.setVisibility(View.VISIBLE);
	        
	        currentlyPlayingLabel.setText(getResources().getString(R.string.player_info_currently_playing) + player.getTable().getTableNumber());
	        
	        BaseTable currPlayerTable = TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().getMyTable();
	        // Join is offered only while the user sits at no table and that table accepts the
	        // current player. Watch uses the same rule with canWatch.
	        if (currPlayerTable == null && player.getTable() != null
	        		&& player.getTable().canJoin(TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().getCurrentPlayer())) {
	        	joinButton.setVisibility(View.VISIBLE);
	        } else {
	        	joinButton.setVisibility(View.GONE);
	        }
	        
	        if (currPlayerTable != null || player.getTable() == null || !player.getTable().canWatch(TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().getCurrentPlayer())) {
	        	watchButton.setVisibility(View.GONE);
	        } else {
	        	watchButton.setVisibility(View.VISIBLE);
	        }
        } else {
        	box.setVisibility(View.GONE);
        }
        
        privateChatHeader.setText(getString(R.string.chat_title_private, player.getName()));   
    }
    
    /**
     * Must run after setContentView, since every lookup reads the inflated layout.
     */
    private void initControls() {
    	loginEdit = (EditText) findViewById(R.id.login);
        countryEdit = (EditText) findViewById(R.id.country);
        
    	countryFlagImage = (ImageView) findViewById(R.id.countryFlagImage);
    	avatarImage = (ImageView) findViewById(R.id.avatarImage);
    	
        totalGamesEdit = (EditText) findViewById(R.id.totalGames);
        ratingEdit = (EditText) findViewById(R.id.rating);
        
        if (Game.getInstance().getGameId() == 9) {
        	ratingColor = (ImageView) findViewById(R.id.rating_color);
        	ratingStaticText1 = (TextView) findViewById(R.id.rating_static_text_1);
        	ratingStaticText2 = (TextView) findViewById(R.id.rating_static_text_2);
        	ratingStaticText3 = (TextView) findViewById(R.id.rating_static_text_3);
        	ratingStaticText4 = (TextView) findViewById(R.id.rating_static_text_4);
        	ratingStaticText5 = (TextView) findViewById(R.id.rating_static_text_5);
        }
        
        wonEdit = (EditText) findViewById(R.id.won);
        lostEdit = (EditText) findViewById(R.id.lost);
        drawEdit = (EditText) findViewById(R.id.draw);
        maxRatingEdit = (EditText) findViewById(R.id.maxRating);
        statusEdit = (EditText) findViewById(R.id.status);
        tourneysEdit = (EditText) findViewById(R.id.tourneys);
        miniTourneysEdit = (EditText) findViewById(R.id.miniTourneys);  
        ladderRankingEdit = (EditText) findViewById(R.id.ladderRanking);
        netDelayEdit = (EditText) findViewById(R.id.netDelay);
        
        box = (ViewGroup) findViewById(R.id.table_buttons_box);
        currentlyPlayingLabel = (TextView) findViewById(R.id.currentlyPlayingLabel);
        joinButton = (Button) findViewById(R.id.joinButton);
        watchButton = (Button) findViewById(R.id.watchButton);
        
        privateChatHeader = (TextView) findViewById(R.id.privateChatHeader);
        
        addSmileyButton = (Button) findViewById(R.id.addSmileyButton);
        // The smiley button label is the single character 0x263A.
        addSmileyButton.setText(String.valueOf((char) 0x263A));
        miniChat = (MiniChatView) findViewById(R.id.miniChatView);
        sendMessageButton= (Button) findViewById(R.id.sendMessageButton);
        messageText = (EditText) findViewById(R.id.messageText);
        
        // For bot players, profile, statistics and chat containers are hidden and a description is
        // shown instead.
        if (player.isBotPlayer()) {
        	// hide some UI elements
            findViewById(R.id.container_user_country).setVisibility(View.GONE);
        	findViewById(R.id.container_user_rating).setVisibility(View.GONE);
        	findViewById(R.id.container_user_total_games).setVisibility(View.GONE);
        	findViewById(R.id.container_user_won).setVisibility(View.GONE);
        	findViewById(R.id.container_user_lost).setVisibility(View.GONE);
        	findViewById(R.id.container_user_draw).setVisibility(View.GONE);
        	findViewById(R.id.container_user_max_rating).setVisibility(View.GONE);
        	findViewById(R.id.container_user_status).setVisibility(View.GONE);
            findViewById(R.id.container_user_tourneys).setVisibility(View.GONE);
        	findViewById(R.id.container_user_mini_tourneys).setVisibility(View.GONE);
        	findViewById(R.id.container_user_ladder_ranking).setVisibility(View.GONE);
            findViewById(R.id.container_user_net_delay).setVisibility(View.GONE);
            findViewById(R.id.container_user_chat).setVisibility(View.GONE);
            
            // set bot description
            TextView descriptionTv = (TextView) findViewById(R.id.text_bot_description);
            // The description is parsed as HTML; LinkMovementMethod makes links in it clickable.
            descriptionTv.setText(Html.fromHtml(getString(R.string.bot_player_description)));
            descriptionTv.setMovementMethod(LinkMovementMethod.getInstance());
            
            descriptionTv.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void countryChange() {
    	refresh();
    }
    
    @Override
    public void lagChange() {
    	refresh();
    }
    
    /**
     * The table is read again at click time, so a player who has left since the last refresh gets
     * an error box instead of a join.
     */
    public void watchOnTable(View v) {
    	if (player.getTable() == null) {
    		MessageBox.show(this, R.string.error, R.string.TABLE_NONEXIST);
    	} else {
    		TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().joinTable(this, player.getTable().getTid(), TCPClient.JoinMode.WATCH, false);
    	}
    }
    
    public void joinToTable(View v) {
    	if (player.getTable() == null) {
    		MessageBox.show(this, R.string.error, R.string.TABLE_NONEXIST);
    	} else {
    		TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().joinTable(this, player.getTable().getTid(), TCPClient.JoinMode.PLAY, false);
    	}
    }
    
    /**
     * Uses the same 0.5 s gap, three-per-burst and 5 s reset throttle as invite, with its own
     * static counters.
     */
    public void sendMessage(View v) {
    	if (System.currentTimeMillis() / 1000.0 - sendMessageLastUse > 0.5) {
    		if (System.currentTimeMillis() / 1000.0 - sendMessageLastUse > 5)
    			sendMessageUseCount = 0;
    		
    		if (sendMessageUseCount++ < 3) {
	    		sendMessageLastUse = System.currentTimeMillis() / 1000.0;
	    		
		        // This check runs after a slot has been used, so tapping send with an empty field
		        // still counts toward the limit.
		        if (messageText.getText().length() == 0)
		        	return;
		        
		        String message = messageText.getText().toString();
		    	
		        // The input is cleared even when the text is then dropped, for example a blocked
		        // command or a message not allowed by possibleTo.
		        messageText.setText("");
		        
		        // Each smiley's displayed form is replaced by its coded form before the length
		        // cap, as the server receives the coded text.
		        for (Smiley smiley : Smiley.values())
		        	message = message.replace(smiley.getDisplayedString(), smiley.getCodedString());
		        
		    	if (message.length() > MAX_CHAT_STR_LEN)
		    		message = message.substring(0, MAX_CHAT_STR_LEN);
		    	
		    	// A lone "/" is not treated as a command and falls through to the private-message
		    	// branch. Commands go with receiver -1 and the COMMAND type value, except for the
		    	// three blocked here.
		    	if (message.startsWith("/") && message.length() > 1) { // commands
		    		if (!message.equals("/err") && !message.equals("/ver") && !message.equals("/dbg")) // some of the commands are not allowed
		    			TCPClientHolder.getTCPClient(this.currentTcpClient).sendMessage(-1, message, DataProvider.MessageType.COMMAND.value);
		    	} else if (player != TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().getCurrentPlayer() && possibleTo(player.getPid())){
		    		TCPClientHolder.getTCPClient(this.currentTcpClient).sendMessage(-1, message, player.getPid()); // private messages
		    	}
    		}
    	}
    }
    
    /**
     * Returns false only when the current player is not a money player and the target is a money
     * player who is neither playing at the current player's table nor idle; in every other case it
     * returns true.
     */
    private boolean possibleTo(int pid) {
		
    	if (!TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().getCurrentPlayer().isMoneyPlayer()) {
    		Player player = TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().getPlayer(pid);
    		if (player != null && player.isMoneyPlayer() && 
    				(!player.isPlaying(TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().getCurrentPlayer().getTable())) && !player.isIdle()) // ok, we are not money player
    			return false;
    	}
    	
		return true;
	}
	
	/**
	 * Hides the invite button when the user has no table or when every seat at that table is
	 * playing.
	 */
	private void refreshInviteButtonVisibility() {
    	BaseTable table = TCPClientHolder.getTCPClient(this.currentTcpClient).getDataProvider().getMyTable();
    	if (table == null)
    		inviteButton.setVisibility(View.GONE);
    	else if (table.isAllPlaying()) // hide invite button when playing
    		inviteButton.setVisibility(View.GONE);
    	else
    		inviteButton.setVisibility(View.VISIBLE);
    }

	/**
	 * Runs only when the table listener was registered in onResume. After updating the invite
	 * button, it starts the game activity.
	 */
	@Override
	public void onPlayersChanged() {
		refreshInviteButtonVisibility();
		
		Log.d(getClass().getSimpleName(), "Launching game activity from chatPlayer info activity, onPlayersChanged");
		Intent intent =new Intent(this, AbstractGameFactory.getInstance().getGameActivityClass());
		// SINGLE_TOP makes Android reuse the game activity if it is already on top of the stack,
		// instead of creating another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	public void onPlayersSwap() {
	}
	
	@Override
	public boolean isAuthorizationRequires() {
		return true;
	}
	
	@Override
	public void onOptionsChanged() {
		
	}

    /**
     * Posts a selection request through Messenger; the chosen object's displayed string is written
     * into the input box when the listener fires.
     */
    public void addSmiley(View v) {
    	Messenger.ChatObjectSelectionMessage selector = new Messenger.ChatObjectSelectionMessage(new Messenger.OnChatObjectSelectedListener() {	
			@Override
			public void onChatObjectSelected(ChatObject chatObject) {
				// Selection positions can be -1 when there is no selection, so they are clamped to
				// 0. min and max keep the range ordered even if the selection was made backwards.
				int selStart = Math.max(messageText.getSelectionStart(), 0), selEnd = Math.max(messageText.getSelectionEnd(), 0);
				messageText.getText().replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd),
						chatObject.getDisplayedString(), 
		                0, chatObject.getDisplayedString().length());
			}
		});
		Messenger.getInstance().postMessage(selector);
	}
    
}
