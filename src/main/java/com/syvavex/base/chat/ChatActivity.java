/*
 * Shows a chat screen for the lobby or for one table: a sortable list of non-bot players beside a
 * list of chat lines, both rebuilt by a once-a-second poll of the data source's version counters.
 * The chosen row in the player list decides where a typed message and an invitation go: the
 * leading null row means everyone, any other row means one player. Outgoing messages and invites
 * pass static time-based limits shared by every instance of this screen before they reach the TCP
 * client, and lobby-wide messages also pass a PressingTracker. Table chats listen for table
 * changes between onResume and onPause.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.game.BuyTicketsBanner;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.ChatDataSource;
import com.syvavex.base.model.ChatLine;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.utils.SortedTable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatActivity extends BaseActivity implements BaseTable.OnTableChangedListener
{
	

	
    /**
     * Intent extra keys: a missing table id, or -1, means the lobby chat; players-only hides the
     * message pane; the invite flag lets the invite button appear at all.
     */
    public static final String INTENT_EXTRA_TABLE_ID = "intent_extra_table_id";
    public static final String INTENT_EXTRA_PLAYERS_ONLY = "intent_extra_players_only";
    public static final String INTENT_EXTRA_ALLOW_INVITES_BUTTON = "intent_extra_allow_invites_button";
   
    //Longest chat message that is sent
    static final int MAX_CHAT_STR_LEN = 1000;
    
  
	/**
	 * -1 for the lobby chat, otherwise the table whose chat is shown; it is also the table id sent
	 * with invitations.
	 */
	private int tableId;
    private boolean playersOnly;
    private boolean showInviteButton;
    /**
     * Either the lobby data provider or, for a table chat, a BaseTable; the code casts it to
     * BaseTable wherever tableId is not -1.
     */
    private ChatDataSource dataSource;

    Button sendMessageButton;
    Button addSmileyButton;
    EditText messageText;
    ViewGroup rootElement;
    TextView titleView;
    
    List<Player> list;
    ChatPlayerAdapter adapter;
    
    ChatMessageAdapter mAdapter;
    List<ChatLine> messageList;
    ListView messageListView;
    
    SortedTable<Player> mainTable;
    
    Button inviteButton;
    
    /**
     * Compared by identity with list items; null means the everyone row, which is the state when
     * the screen opens.
     */
    private Player selectedPlayer = null;
    /**
     * Row view currently highlighted, kept so the next click can restore its normal colour.
     */
    private View selectedRow = null;
    
    private PressingTracker tracker = new PressingTracker();

    /**
     * Static, so these limits hold across every instance of this screen; times are seconds since
     * the epoch held as doubles.
     */
    private static double sendMessageLastUse;
    private static int sendMessageUseCount;
    
    private static double inviteLastUse;
    private static int inviteUseCount;
    
    
    /**
     * Versions last copied into the adapters; -1 makes the first poll rebuild both lists.
     */
    int playersVersion = -1;
    int messageVersion = -1;
    
	final Handler handler = new Handler();
    /**
     * A list is rebuilt only when its version counter differs from the one last seen, so unchanged
     * data costs two comparisons. Each run schedules the next one, and onPause removes the pending
     * run.
     */
    final Runnable refresher = new Runnable(){
	    public void run(){
	    	if (playersVersion!=dataSource.getPlayersListVersion()){
	    		adapter.clear();
	    		// The null entry is the everyone row that getView and the click listener treat as
	    		// a broadcast target.
	    		adapter.add(null);
	    		for (Player player : dataSource.getPlayersList()){
                    if (!player.isBotPlayer()){
	    			adapter.add(player);
                    }
	    		}
	    		playersVersion = dataSource.getPlayersListVersion();
                // Re-applies the table's current sort order to the rebuilt list.
                if (mainTable.getComparator()!=null){
                    adapter.sort(mainTable.getComparator());
                }
	    	}
	    	if (messageVersion!=dataSource.getMessagesListVersion()){
	    		mAdapter.clear();
	    		for (ChatLine line : dataSource.getMessages()){
	    			mAdapter.add(line);
	    		}
	    		messageVersion = dataSource.getMessagesListVersion();
	    	}
	    	handler.postDelayed(refresher, 1000);
	    }
	};
	
	/**
	 * Base delay in seconds for lobby-wide messages; non-money players get five times as long, 10
	 * * 5 * 1000 = 50000 ms.
	 */
	private static final int DEFAULT_DELAY = 10;
    private static final int NON_VIP_MULTIPLIER = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The lobby uses the data provider itself; a table chat uses that table, and if the table
		// is gone the screen finishes before any view is set up.
		tableId = getIntent().getIntExtra(INTENT_EXTRA_TABLE_ID, -1);
		if (tableId==-1){
			dataSource = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider();
		} else {
			dataSource = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getTable(tableId);
			if (dataSource==null){
				finish();
				return;
			}
		}
		
		playersOnly = getIntent().getBooleanExtra(INTENT_EXTRA_PLAYERS_ONLY, false); 
        showInviteButton = getIntent().getBooleanExtra(INTENT_EXTRA_ALLOW_INVITES_BUTTON, false); 
        
        setContentView(R.layout.chat_layout);
        initControls();
        
        Avatar.initAvatars(this);
        
        // Tapping an invitation line joins the offered table
        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
               try {
            	   String str = ((ChatLineRow)view).getChatLine().getText();
            	   // The number between the angle brackets is one higher than the id passed to
            	   // acceptInvite, so "Please join table <12>" asks for table 11. Any exception,
            	   // such as a number too large to parse, is swallowed, so a tap on an ordinary
            	   // line does nothing.
            	   Pattern p = Pattern.compile("Please join table <(\\d+)>");
            	   
            	   Matcher m = p.matcher(str);
            	   
            	   
            	   if (m.find())
            	   {
            		   String sNumber = m.group(1);
            		   int tableId = Integer.parseInt(sNumber);
            		   
            		   tableId--;
            		   
                       // The screen closes only when acceptInvite reports success.
                       if (TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().acceptInvite(ChatActivity.this, tableId, false))
                       {
                           finish();
                       }
            	   }
               } catch (Exception e){
            	   
               }
               
            }
        });
        
		titleView = (TextView)findViewById(R.id.titleView);
		inviteButton = (Button)findViewById(R.id.inviteButton);
		titleView.setText(dataSource.getChatTitle());
		
		inviteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With the everyone row chosen the invite goes to all, otherwise to the chosen
                // player's pid.
                if (selectedPlayer == null)
                {
                    invite(true, 0);
                }
                else
                {
                    invite(false, selectedPlayer.getPid());
                }
            }
        });
		
		// Players-only mode hides the message pane and its separator and raises the player table's
		// weight so it fills the space.
		if (playersOnly){
			View delimeter = findViewById(R.id.delimeter);
			View viewsContainer = findViewById(R.id.messagesListContainer);
			delimeter.setVisibility(View.GONE);
			viewsContainer.setVisibility(View.GONE);
			((LinearLayout.LayoutParams)mainTable.getLayoutParams()).weight=100;
			mainTable.requestLayout();
		}
	}

	@Override
    protected void onResume()
    {
        super.onResume();
        // Runs one poll now, which also schedules the later ones; because onPause cancels them,
        // each resume starts a single chain.
        refresher.run();
        // Only a table chat has a BaseTable to listen to; the listener is removed again in
        // onPause.
        if (tableId!=-1){
        	((BaseTable)dataSource).addOnTableChangedListener(this);
        }
        
        refreshInviteButtonVisibility();
        
        // Posted so the scroll to the last line runs after the list has laid out the lines the
        // poll just added.
        messageListView.post(new Runnable(){
        	@Override
        	public void run() {
        		messageListView.setSelection(mAdapter.getCount()-1);
        	}
        });

        if (tableId!=-1)
		{
			SoundEngine.getInstance().setGameTableVisible(true);
		}
    }
	
	@Override
    protected void onPause()
    {
        super.onPause();
        handler.removeCallbacks(refresher);
        if (tableId!=-1){
        	((BaseTable)dataSource).removeOnTableChangedListener(this);
        }
        
        if (tableId!=-1)
		{
			SoundEngine.getInstance().setGameTableVisible(false);
		}
    }
	
	@Override
    public void onOptionsChanged()
    {
        
    }

	@Override
    public void onPlayersChanged()
    {
        refreshInviteButtonVisibility();
        // In players-only mode any change to the table's players closes the screen.
        if (playersOnly){
        	finish();
        }
    }
	
	/**
	 * The button is shown only when the intent allowed it, the user has a table, and that table's
	 * isAllPlaying is false.
	 */
	private void refreshInviteButtonVisibility()
    {
        if (showInviteButton == false)
        {
            inviteButton.setVisibility(View.GONE);
        }
        else 
        {
            BaseTable myTable = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getMyTable();
            
            if (myTable == null)
            {
                inviteButton.setVisibility(View.GONE);
            }
            else
            {
                if( myTable.isAllPlaying() )
                {
                    inviteButton.setVisibility(View.GONE);
                }
                else 
                {
                    inviteButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

	@Override
    public void onPlayersSwap(){
    }

	@Override
    public boolean isAuthorizationRequires(){
        return true;   
    }
	
	private void invite(boolean toAll, int playerPid)
    {
        // Calls within half a second of the last accepted invite are dropped. After more than five
        // seconds the count restarts, and at most three invites are accepted until then. The count
        // also rises on refused calls while the time moves only on accepted ones, so after invites
        // at 0, 1 and 2 s a try at 3 s is refused and the next one is accepted only after 7 s.
        double currentTime = System.currentTimeMillis()/1000.0;
        if (currentTime -inviteLastUse > 0.5)
        {
            if (System.currentTimeMillis()/1000.0 - inviteLastUse > 5)
            {
                inviteUseCount = 0;
            }
            if (inviteUseCount++ < 3)
            {
                inviteLastUse = System.currentTimeMillis()/1000.0;
                
                if (toAll)
                {
                    // A pid of -2 together with InviteType.ALL addresses everyone; this chat's
                    // tableId is the table offered.
                    TCPClientHolder.getTCPClient(currentTcpClient).sendInvite(-2, tableId, InviteType.ALL);
                }
                else 
                {
                    TCPClientHolder.getTCPClient(currentTcpClient).sendInvite(playerPid, tableId, InviteType.IND);
                }
                
                // Adds a local "> ..." line so the user sees the invite went out; in players-only
                // mode there is no message pane, so a toast is shown as well.
                TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().showMessage("> " + BaseApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT), tableId, 0);
                
                if (playersOnly) {
                	Toast.makeText(ChatActivity.this, R.string.TABLE_INVITATION_SENT, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
	
	 /**
	  * Draws player rows and highlights the one whose item is the selected player by identity, so
	  * the null everyone row is highlighted while no player is chosen.
	  */
	 public class ChatPlayerAdapter extends ArrayAdapter<Player>
	    {
	        public static final int SELECTED_COLOR = 0xF018B6DE;
	        public static final int NORMAL_COLOR = 0xFFFFFF;

	        public ChatPlayerAdapter(Context context, List<Player> objects)
	        {
	            super(context, R.layout.chat_players_table_row, objects);
	        }


	        @Override
	        public View getView(int position, View convertView, ViewGroup parent)
	        {
	            PlayerTableRow row;
	            // Reuses the recycled row when the list offers one instead of inflating a new
	            // view.
	            if (convertView!=null){
	            	 row = (PlayerTableRow)convertView;
	            } else {
                    row = (PlayerTableRow)LayoutInflater.from(getContext()).inflate(R.layout.chat_players_table_row, parent, false);
	            }

                final Player item = getItem(position);
                row.setItem(item);
                if (item == selectedPlayer)
                {
                    // Recorded here so the click listener can clear this highlight even after the
                    // list has recycled views.
                    selectedRow = row;
                    row.setBackgroundColor(SELECTED_COLOR);

                    // The info icon opens details for a real player only, never for the everyone
                    // row; in players-only mode that screen is also asked to show an invite
                    // button.
                    if (item != null)
                    {
                        row.getMoreInfoIcon().setVisibility(View.VISIBLE);

                        row.getMoreInfoIcon().setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                Intent intent = new Intent(ChatActivity.this, ChatPlayerInfoActivity.class);
                                intent.putExtra("PLAYER_EXTRA", item.getPid());
                                
                                if (playersOnly) {
                                	intent.putExtra("show_invite_button", true);
                                }
                                
                                ChatActivity.this.startActivity(intent);
                            }
                        });
                    }
                }
                else
                {
                    row.setBackgroundColor(NORMAL_COLOR);
                }

	            return row;
	        };
	    }
	
	private void initControls(){
		list = new ArrayList<Player>();
		messageList = new ArrayList<ChatLine>();
		sendMessageButton = (Button)findViewById(R.id.sendMessageButton);
		addSmileyButton = (Button)findViewById(R.id.addSmileyButton);
		messageText = (EditText)findViewById(R.id.messageText);
		addSmileyButton.setText("\u263a");
		rootElement = (ViewGroup)findViewById(R.id.rootElement);
		
		
		// Inflated without attaching so its LinearLayout params can be changed first; width 0 lets
		// weight 50 decide its share of the row, raised to 100 in players-only mode.
		mainTable = (SortedTable<Player>)LayoutInflater.from(this).inflate(R.layout.sorted_table_layout, rootElement, false);
		
        LinearLayout.LayoutParams properties = (LinearLayout.LayoutParams)mainTable.getLayoutParams();
        properties.weight = 50;
        properties.width = 0;
        mainTable.setLayoutParams(properties);

		mainTable.setFocusableInTouchMode(true);
		mainTable.getListView().setItemsCanFocus(true);
		adapter = new ChatPlayerAdapter(this, list);
		mAdapter = new ChatMessageAdapter(this, messageList);
		
		// Index 0 places the player table before the root's other children.
		rootElement.addView(mainTable,0);
		
		
		mainTable.setAdapter(adapter);
		
        PlayerTableHeader header = (PlayerTableHeader)LayoutInflater.from(this).inflate(R.layout.chat_players_table_header, null);
        mainTable.setHeader(header);
        // The header goes in at index 0 inside the table so it sits above the rows; setHeader
        // hands it to the table.
        mainTable.addView(header, 0);
        
        mainTable.getListView().setOnItemClickListener(itemListener);
		
		messageListView = (ListView)findViewById(R.id.messageList);
		// TRANSCRIPT_MODE_NORMAL scrolls to new lines only when the last line is already visible,
		// so reading older lines is not interrupted by the poll.
		messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        messageListView.setStackFromBottom(false);
        
        
        
		messageListView.setAdapter(mAdapter);
	}
	
	/**
	 * Shows each ChatLine in a ChatLineRow, reusing recycled rows.
	 */
	public static class ChatMessageAdapter extends ArrayAdapter<ChatLine>
	{
		public ChatMessageAdapter(Context context, List<ChatLine> objects)
		{
			super(context, R.layout.chat_line_layout, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ChatLineRow row;
            if (convertView!=null){
                row = (ChatLineRow)convertView;
            } else {
                row = (ChatLineRow)LayoutInflater.from(getContext()).inflate(R.layout.chat_line_layout, null);
            }
            row.setChatLine(getItem(position));
            return row;
		}
	}
	
	/**
	 * Moves the highlight to the tapped row, relabels both buttons with the target's name or
	 * "everyone", and disables invite when the user picks themselves. notifyDataSetChanged makes
	 * getView reapply colours and the info icon.
	 */
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {   
            if (selectedRow!=null){
                selectedRow.setBackgroundColor(ChatPlayerAdapter.NORMAL_COLOR);
            }
            selectedRow = view;
			selectedPlayer = ((PlayerTableRow)view).getItem();
            selectedRow.setBackgroundColor(ChatPlayerAdapter.SELECTED_COLOR);

			if (selectedPlayer != null){
                sendMessageButton.setText(getResources().getString(R.string.send) + " " + selectedPlayer.getName());
                inviteButton.setText(getResources().getString(R.string.MB_INVITE) + " " + selectedPlayer.getName());
                
                Player cPlayer = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
                
                // Identity comparison, as everywhere else in this screen.
                if (selectedPlayer == cPlayer)
                {
                	inviteButton.setEnabled(false);
                }
                 else inviteButton.setEnabled(true);
            }
            else {
                sendMessageButton.setText(getResources().getString(R.string.send) + " " + getResources().getString(R.string.char_everyone));
                inviteButton.setText(getResources().getString(R.string.MB_INVITE) + " " + getResources().getString(R.string.char_everyone));
                inviteButton.setEnabled(true);
            }
			adapter.notifyDataSetChanged();
        }
    };
	
    private void updatePressingTrackerRules()
    {
        // Non-money players get 2 presses per 50000 ms. Admins, TDs and testers are checked
        // afterwards, so their setting of 2 per 10000 ms wins even when they are not money
        // players. Other money players keep whatever the tracker already had.
        Player cPlayer = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
        if( cPlayer != null )
        {
            if( !cPlayer.isMoneyPlayer() )
            {
                tracker.setParams(2, DEFAULT_DELAY * NON_VIP_MULTIPLIER * 1000L);
            }

            if( cPlayer.isAdmin()
                    || cPlayer.isTD()
                    || cPlayer.isTester() )
            {
                tracker.setParams(2, DEFAULT_DELAY * 1000L, false);
            }
        }
    }
	
	public void sendMessage(View v)
    {
        // In a tournament the three-per-window count and the tracker are skipped; the
        // short-circuit also keeps the count from rising, but the half-second gap still applies.
        boolean isTournament = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getTournament() != null;
        
        double currentTime = System.currentTimeMillis()/1000.0;
        
        // The same half-second gap and three-per-five-seconds count as for invites, tracked in
        // separate static fields.
        if (currentTime -sendMessageLastUse > 0.5)
        {
            if (System.currentTimeMillis()/1000.0 - sendMessageLastUse > 5)
            {
                sendMessageUseCount = 0;
            }
            if (isTournament || sendMessageUseCount++ < 3)
            {
                sendMessageLastUse = System.currentTimeMillis()/1000.0;
                int tableId = dataSource.getChatTableId();
                if (messageText.getText().length() != 0)
                {
                    String msg = messageText.getText().toString();
                    // The field is cleared before the command check, so /err, /ver and /dbg are
                    // consumed without being sent.
                    messageText.setText("");
                    
                    // Displayed smiley strings become coded strings before sending; the cut to
                    // MAX_CHAT_STR_LEN happens afterwards, so it counts coded length.
                    for (Smiley s : Smiley.values())
                    {
                        msg = msg.replace(s.getDisplayedString(), s.getCodedString());
                    }

                    if (msg.length() > MAX_CHAT_STR_LEN)
                    {
                        msg = msg.substring(0, MAX_CHAT_STR_LEN);
                    }

                    // A lone "/" is sent as ordinary text.
                    if (msg.startsWith("/") && msg.length() > 1)
                    {
                        // It's a command; /err, /ver and /dbg are not sent
                        if (msg.equals("/err") || msg.equals("/ver") || msg.equals("/dbg"))
                        {
                            return;
                        }

                        TCPClientHolder.getTCPClient(currentTcpClient).sendMessage(tableId, msg, DataProvider.MessageType.COMMAND.value);
                    }
                    else
                    {
                        if (selectedPlayer != null)
                        {
                            // A message addressed to oneself is dropped without any notice.
                            if (selectedPlayer != TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer())
                            {
                                // When possibleTo refuses, the user gets a warning instead and
                                // nothing is sent.
                                if (possibleTo(selectedPlayer.getPid()))
                                {
                                    TCPClientHolder.getTCPClient(currentTcpClient).sendMessage(tableId, msg, selectedPlayer.getPid());
                                }
                                else
                                {
                                    Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
                                    builder.setTitle(getString(R.string.MB_WARNING));
                                    builder.setMessage(getString(R.string.VARI_FOR_VIP_ONLY));
                                    builder.addOption(getString(R.string.ok), null);
                                    Messenger.getInstance().postMessage(builder.create());
                                }
                            }
                        }
                        else
                        {
                            // A negative chat table id marks lobby-wide chat, which the tracker
                            // limits; a table chat sends with the TABLE type and no tracker check.
                            if(dataSource.getChatTableId()<0){
                                updatePressingTrackerRules();
                                // When the tracker refuses, money players get a warning that
                                // points them to direct messages; everyone else, including when no
                                // current player is known, sees the ticket banner.
                                if (!isTournament && !tracker.pressedOk())
                                {
                                    Player cPlayer = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
                                    if (cPlayer != null && cPlayer.isMoneyPlayer())
                                    {
                                        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
                                        builder.setTitle(getString(R.string.MB_WARNING));

                                        StringBuilder warningBuilder = new StringBuilder();
                                        warningBuilder.append(getString(cPlayer.isMoneyPlayer() ? R.string.VARI_TO_ALL_FREQUENT : R.string.VARI_NOT_VIP));
                                        warningBuilder.append(getString(R.string.VARI_SEND_DIRECT));

                                        builder.setMessage(warningBuilder.toString());
                                        Messenger.getInstance().postMessage(builder.create());
                                    }
                                    else
                                    {
                                    	BuyTicketsBanner.show(this);
                                    }
                                }
                                else{
                                    TCPClientHolder.getTCPClient(currentTcpClient).sendMessage(tableId, msg, DataProvider.MessageType.ALL.value);
                                }
                            } else  {
                                TCPClientHolder.getTCPClient(currentTcpClient).sendMessage(tableId, msg, DataProvider.MessageType.TABLE.value);
                            }
                            
                        }
                    }
                }
            }
        }
    }

	/**
	 * Refuses only when the sender is not a money player and the target is a known money player
	 * who is neither playing at the sender's table nor idle; an unknown pid is allowed.
	 */
	private boolean possibleTo(int pid)
    {
        if (!TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer().isMoneyPlayer())
        {
            Player player = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getPlayer(pid);
            if (player != null)
            {
                if (player.isMoneyPlayer())
                {
                    if (!player.isPlaying(TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer().getTable()))
                    {
                        if (!player.isIdle())
                        {
                            return false;
                        }
                    }
                }
            }
        }
        
        return true;
    }
	
	public void addSmiley(View view)
	{
		// Opens the chooser; the chosen object's displayed string is put into the text field.
		Messenger.getInstance().postMessage(new Messenger.ChatObjectSelectionMessage(new Messenger.OnChatObjectSelectedListener()
        {
            @Override
            public void onChatObjectSelected(ChatObject object)
            {
                int start = messageText.getSelectionStart();
                int end = messageText.getSelectionEnd();
                // Selection positions are -1 when there is no caret, so they are clamped to 0, and
                // min/max orders a backward selection; the string replaces the selection or is
                // inserted at the caret.
                start = Math.max(start, 0);
                end = Math.max(end, 0);
                messageText.getText().replace(Math.min(start, end), Math.max(start, end), object.getDisplayedString(), 0, object.getDisplayedString().length());
            }
        }));
	}
}
