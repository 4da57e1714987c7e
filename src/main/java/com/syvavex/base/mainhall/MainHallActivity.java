/*
 * Shows the lobby for a connected player: a list of tables and real players taken from the current
 * TCP client's DataProvider, the player's name, rating, avatar and ticket balance, an invitations
 * badge, a mini chat and at most one of two banners. onCreate builds the views once through
 * initControls. onResume either jumps straight to the game activity when the player already sits
 * at a table, or posts Handler runnables that poll the DataProvider about once a second and
 * registers two DataProvider listeners; onPause removes those runnables and listeners again. A
 * background task fetches pending tournaments every three minutes, and showAppropriateBanner
 * decides whether the tournament banner, the buy-tickets banner or neither is visible. Menu items,
 * the table join dialog and the back-button logout flow route to other activities or to TCPClient
 * calls.
 */
package com.syvavex.base.mainhall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.authorization.ConfirmSignupActivity;
import com.syvavex.base.authorization.LoginActivity;
import com.syvavex.base.authorization.RefreshUserDataTask;
import com.syvavex.base.authorization.VipSignupActivity;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.chat.MiniChatView;
import com.syvavex.base.chat.PlayerTableHeader;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.invites.InvitesActivity;
import com.syvavex.base.manageaccount.BalanceActivity;
import com.syvavex.base.manageaccount.ChangeLoginActivity;
import com.syvavex.base.manageaccount.ManageAccountActivity;
import com.syvavex.base.menu.BaseMenuActivity;
import com.syvavex.base.menu.MenuView;
import com.syvavex.base.menu.OnMenuItemClickListener;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.model.Tournament;
import com.syvavex.base.model.TournamentType;
import com.syvavex.base.purchaseUtils.PurchaseHelper;
import com.syvavex.base.support.ContactUsActivity;
import com.syvavex.base.tournament.TournamentCell;
import com.syvavex.base.tournament.TournamentDetailsActivity;
import com.syvavex.base.tournament.TournamentsListActivity;
import com.syvavex.base.utils.OnComparatorChangedListener;
import com.syvavex.base.utils.Sharing;
import com.syvavex.base.utils.UIUtils;
import com.ijsbrandslob.appirater.Appirater;
import com.zenberel.utils.AutoResizeTextView;
import com.zenberel.utils.DIPConvertor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lobby activity. It is also the DataProvider listener for invitation list changes and the click
 * listener of its own menu.
 */
public class MainHallActivity extends BaseMenuActivity implements DataProvider.OnInvitationsListChangeListener, OnMenuItemClickListener {

    /**
     * Broadcast action sent after a logout from the lobby, together with a receiver permission, so
     * that only receivers holding that permission learn the session was cleared.
     */
    public static final String ACTION_CLEAR_SESSION = "com.lirina.gamesuite.CLEAR_SESSION";
    /**
     * Key under which the create-table activity returns a serialized TableOptions;
     * onActivityResult reads it for MAIN_HALL_INVOKED.
     */
    public static final String INTENT_EXTRA_TABLE_OPTIONS = "TABLE_OPTIONS";

    /**
     * Ids given to menu.addButton and matched again in onMenuItemClick and onUpdateMenu, so each
     * id must stay unique within the menu.
     */
    public static final int MENU_TABLE = 1;
    public static final int MENU_PREFERENCES = 2;
    public static final int MENU_TICKET = 3;
    public static final int MENU_ACCOUNT = 4;
    public static final int MENU_TOURNAMENT = 5;
    public static final int MENU_TOURNAMENT_ACC = 6;
    public static final int MENU_MORE_GAMES = 7;
    public static final int MENU_EXIT = 8;
    public static final int MENU_INVITE_FRIENDS = 9;
    public static final int MENU_CONTACT_US = 10;

    /**
     * Request code for the create-table activity started by createTable.
     */
    private static final int MAIN_HALL_INVOKED = 1;

    /**
     * Static flag read in onResume: when something sets it to false, the next onResume shows an
     * e-mail confirmation prompt and sets it back to true, so the prompt appears once per reset.
     */
    public static boolean IS_EMAIL_CONFIRM=true;
    public static boolean JUST_CONNECTED;

    /**
     * Adapter built by reflection in initControls; it serves both list sections, tables first and
     * players second.
     */
    private MainHallAdapter adapter;

    /**
     * This handler should be used to schedule repeating tasks.
     */
    final Handler handler = new Handler();

    private ListView listView;

    private TextView totalLabel;

    private TextView ticketLabel;

    private Button menuButton;

    private Button helpButton;

    private TextView invitationsCountBadge;

    /**
     * The join dialog most recently built by showTableJoinDialog; its Play and Watch buttons
     * dismiss it after calling joinTable.
     */
    private DialogInterface joinDialog;

    private TextView lastActivityLabel;

    /**
     * Invitation count seen at the previous onInvitationsListChanged call; a count above it starts
     * the badge blink.
     */
    private int activeInvites = 0;
    /**
     * Visibility toggles done by invitesBlink in the current run; reset to 0 before each run and
     * stops the run at 4.
     */
    private int blinkCount = 0;
    private RelativeLayout ticketBox;
    private LinearLayout invitationsBox;
    private TextView userRatingLabel;
    private ImageView userAvatarView;
    private MiniChatView miniChat;
    private AutoResizeTextView userNameLabel;
    private ViewGroup rootElement;

    /**
     * Runs when the DataProvider reports a new current player; registered in onResume and removed
     * in onPause.
     */
    private DataProvider.OnCurrentPlayerChangeListener currentPlayerChangeListener = new DataProvider.OnCurrentPlayerChangeListener() {
        @Override
        public void onCurrentPlayerChange() {
            Player player = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();

            // A name starting with '*' opens ChangeLoginActivity for a result and skips the header
            // update; the result comes back to onActivityResult under RC_CHANGE_LOGIN.
            if (player.getName().startsWith("*")) {
                // temporary name. need to show change name dialog.
                Intent intent = new Intent(MainHallActivity.this, ChangeLoginActivity.class);
                intent.putExtra("EXTRA_LOGIN", player.getName());
                startActivityForResult(intent, RC_CHANGE_LOGIN);
                return;
            }

            // The BIG avatar may be null, in which case the image view is cleared instead of
            // keeping the previous picture.
            Bitmap avatar = player.getAvatar(Player.AvatarSize.BIG);
            userNameLabel.setText(player.getName());
            userRatingLabel.setText(String.valueOf(player.getRating()));
            if (avatar == null) {
                userAvatarView.setImageDrawable(null);
            } else {
                BitmapDrawable avatarDrawable = new BitmapDrawable(getResources(), avatar);
                userAvatarView.setImageDrawable(avatarDrawable);
            }

            // The new player's money status changes which banner may appear, so the choice is made
            // again.
            showAppropriateBanner();
        };
    };
    /**
     * Last tables list version copied into the adapter; starting at -1 makes the first
     * refreshTablesList run copy the list unless the provider itself reports -1.
     */
    private int tableVersion = -1;
    /**
     * Same as tableVersion, for the players list.
     */
    private int playersVersion = -1;
    private TournamentCell tournamentBanner;
    /**
     * Pending tournament shown in tournamentBanner: set by GetNextTournamentTask, cleared by
     * refreshTournamentTime once it has started, and passed to TournamentDetailsActivity on a
     * banner click.
     */
    private Tournament nextTournament;
    private MainHallTableHeader tablesHeader;
    private PlayerTableHeader playersHeader;
    private RelativeLayout headerContainer;
    private SyvaVexBanner syvaVexBanner;
    /**
     * Time of the previous checkBuyTicketsBanner tick while the buy-tickets banner was visible; 0
     * means there was no tick yet, so the next tick adds nothing.
     */
    private long lastBuyTicketsBannerCheck;
    /**
     * Total time the buy-tickets banner has been visible. Being static, it keeps growing across
     * instances of this activity in the same process, so once it reaches
     * BUY_TICKETS_BANNER_MAX_VISIBLE_DURATION (20 s) shouldDisplayBuyTicketsBanner returns false
     * for every later instance.
     */
    private static long buyTicketsBannerVisibleDuration;
    private static final long BUY_TICKETS_BANNER_MAX_VISIBLE_DURATION = 20000;

    /**
     * Items kept so their titles can be changed later; accTournamentsItem is only created when the
     * game id is 4.
     */
    private MenuView.MenuItem accTournamentsItem;
    private MenuView.MenuItem buyTicketsItem;
    private MenuView.MenuItem tournamentsItem;

    @Override
    protected void onCreateMenu() {
        super.onCreateMenu();
        menu.addButton(MENU_TABLE, R.string.menu_create_table, R.drawable.menu_create_table);
        menu.addButton(MENU_PREFERENCES, R.string.menu_preferences, R.drawable.ic_menu_preferences);
        buyTicketsItem=menu.addButton(MENU_TICKET, R.string.menu_buy_tickets, R.drawable.menu_buy_tickets);
        menu.addButton(MENU_ACCOUNT, R.string.menu_manage_account, R.drawable.menu_manage_account);
        tournamentsItem=menu.addButton(MENU_TOURNAMENT, R.string.tournaments, R.drawable.tournament_icon);
        if (Game.getInstance().getGameId() == 4) {
            accTournamentsItem=menu.addButton(MENU_TOURNAMENT_ACC, R.string.tournaments_acc, R.drawable.tournament_icon);
        }
        if (Game.getInstance().getGameId() == 9) {
            menu.addButton(MENU_CONTACT_US, R.string.menu_contact_us, R.drawable.combined_shape);
        }
        onUpdateMenu();
    }

    @Override
    protected View getLayoutRootElement() {
        return rootElement;
    }

    @Override
    protected void onUpdateMenu() {
        super.onUpdateMenu();
        if (Mode.getCurrentMode() == Mode.FULL) {
            menu.setVisibility(MENU_TICKET, true);
            menu.setVisibility(MENU_TOURNAMENT, true);
            menu.setVisibility(MENU_TOURNAMENT_ACC, true);
            menu.setVisibility(MENU_MORE_GAMES, true);
            // Contact-us is only shown again here for game id 9, the only case where onCreateMenu
            // added it.
            if (Game.getInstance().getGameId() == 9) {
                menu.setVisibility(MENU_CONTACT_US, true);
            }
            TCPClient tcpClient = TCPClientHolder.getTCPClient(currentTcpClient);
            if (tcpClient.getDataProvider().getTournament() != null) {
                menu.setVisibility(MENU_TOURNAMENT_ACC, false);
            }
            if (tcpClient.isConnected()) {
                if (tcpClient.getDataProvider().getTournament() == null) {
                    tournamentsItem.setTitleRes(R.string.tournaments);
                } else {
                    tournamentsItem.setTitleRes(R.string.tournament);
                }
            }
        } else {
            menu.setVisibility(MENU_TICKET, false);
            menu.setVisibility(MENU_TOURNAMENT, false);
            menu.setVisibility(MENU_TOURNAMENT_ACC, false);
            menu.setVisibility(MENU_MORE_GAMES, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mainhall_layout);

        Avatar.initAvatars(this);

        initControls();

        // Adding onClickListener to the invitations block
        invitationsBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainHallActivity.this, InvitesActivity.class);
                startActivity(intent);
            }
        });

        // A player whose registration is not complete is sent to VipSignupActivity instead of
        // account management.
        userNameLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HTTPClient.getInstance().isRegistrationComplete()) {
                    Intent intent = new Intent(MainHallActivity.this, ManageAccountActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainHallActivity.this, VipSignupActivity.class);
                    startActivity(intent);
                }
            }
        });

        // The balance screen needs both a confirmed e-mail and a complete registration; otherwise
        // the dialog explains it and routes to whichever signup step is still missing.
        ticketBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    if (HTTPClient.getInstance().isEmailConfirmed() && HTTPClient.getInstance().isRegistrationComplete()){
                        Intent intent = new Intent(MainHallActivity.this, BalanceActivity.class);
                        startActivity(intent);
                    }else{
                        showFullRegistrationRequiredDialog(MainHallActivity.this);
                    }
                }
        });

        // Runs once after the first layout pass, when button widths are known; the listener
        // removes itself so later layouts don't resize the text again.
        rootElement.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustTextSize(menuButton);
                adjustTextSize(helpButton);
                rootElement.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**member of android purchasing*/
    static PurchaseHelper mPurchaseHelper;



    /**
     * Creates a new PurchaseHelper for the current activity with the application's billing key on
     * each call, replacing any earlier one held in mPurchaseHelper.
     */
    public static void buyTickets(Context context) {
        mPurchaseHelper = new PurchaseHelper(context,getCurrentActivity(), BaseApplication.getInstance().getBillingApiKey());

    }

	/**
	 * Grows the text size one pixel at a time from the current paint size and never shrinks it.
	 * Each step measures the text at the next size; the loop stops when that next size no longer
	 * fits the inner width (with 4 px slack) or the current size has reached 16 dp in pixels.
	 * Example: start 20 px, max 32 px, text fits at 21 to 26 px but not at 27 px: the loop breaks
	 * with 26 px applied.
	 */
	private void adjustTextSize(TextView textView) {
        String s = textView.getText().toString();
        TextPaint p = new TextPaint(textView.getPaint());
        // Padding is subtracted so only the space available to the text counts.
        int textViewWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        float textSize = p.getTextSize();
        final float maxTextSize = DIPConvertor.dptopx(16);

        // Grow the text size while the text still fits and the maximum is not reached
        while (true) {
            textSize = p.getTextSize();
            p.setTextSize(textSize + 1);

            if ((p.measureText(s) - 4) < textViewWidth && textSize < maxTextSize) {
                // Continue
            } else {
                break;
            }
        }
        // The size is in raw pixels, so COMPLEX_UNIT_PX stops setTextSize from scaling it again as
        // sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }



    @Override
    protected void onResume() {
        super.onResume();
        if (!TCPClientHolder.getTCPClient(currentTcpClient).isConnected()) {
            switchToLoginScreen();
        }
        Player player = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
        com.zenberel.utils.Log.d("MainHallActivity.onResume. User = " + player + (player != null ? "; userTable=" + player.getTable() : "; no user"));
        if (player != null && player.getTable() != null) {
            com.zenberel.utils.Log.d(getClass().getSimpleName(), "Launching game activity from MainHallActivity, onResume");
            Intent startTable = new Intent(MainHallActivity.this, AbstractGameFactory.getInstance().getGameActivityClass());
            // CLEAR_TOP reuses a game activity already in the back stack and removes the
            // activities above it.
            startTable.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startTable);
        } else {
            // Reference time for checkPossibilityToStartGame, which waits TIME_TO_CHECK from this
            // moment.
            timeOfOpening = System.currentTimeMillis();
            handler.post(refreshTablesList);
            handler.post(refreshStatusLine);
            handler.post(checkTablesCount);
            handler.post(checkPossibilityToStartGame);
            DataProvider dataProvider = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider();
            // Applies the ticket box visibility for the current mode and refreshes the tables
            // header.
            refresh();
            miniChat.setDataSource(dataProvider);
            dataProvider.addOnCurrentPlayerChangeListener(currentPlayerChangeListener);
            dataProvider.addOnInvitationsListChangeListener(this);
            // Syncs the badge with the current list at once; since activeInvites is kept between
            // resumes, the badge only blinks if the count rose while paused.
            onInvitationsListChanged(dataProvider.getInvitationsList());
            if(!IS_EMAIL_CONFIRM){
                new AlertDialog.Builder(MainHallActivity.this)
                        .setTitle(R.string.confirm_requared_title)
                        .setMessage(R.string.confirm_requared_message)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(MainHallActivity.this,ConfirmSignupActivity.class);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                // Reset right after showing so the prompt appears once until something sets the
                // flag to false again.
                IS_EMAIL_CONFIRM=true;
            }

            // The tournament fetch starts at once and repeats every 3 minutes; the countdown tick
            // starts one second later and repeats every second.
            handler.post(refreshTournamentBanner);
            handler.postDelayed(refreshTournamentTime, 1000);

            Appirater appirater = new Appirater(this);
            appirater.appEnteredForeground(true);
            syvaVexBanner.startAnimating();
            showAppropriateBanner();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshTablesList);
        handler.removeCallbacks(refreshStatusLine);
        handler.removeCallbacks(checkPossibilityToStartGame);
        TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().removeOnInvitationsListChangeListener(this);
        TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().removeOnCurrentPlayerChangeListener(currentPlayerChangeListener);
        handler.removeCallbacks(refreshTournamentBanner);
        handler.removeCallbacks(refreshTournamentTime);
        handler.removeCallbacks(checkBuyTicketsBanner);
        handler.removeCallbacks(checkTablesCount);
        syvaVexBanner.stopAnimating();
    }


    /**
     * Request code for ChangeLoginActivity, started by currentPlayerChangeListener for a temporary
     * name.
     */
    private static final int RC_CHANGE_LOGIN = 42;

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_CHANGE_LOGIN) {
            new RefreshUserDataTask(this, new RefreshUserDataTask.OnRefreshUserDataListener() {
                @Override
                public void onRefreshSuccess(@NonNull Map<String, String> result) {
                    DataProvider provider = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider();
                    Player p = provider.getCurrentPlayer();

                }
            }).execute();

        } else if (requestCode == MAIN_HALL_INVOKED) {
            if (resultCode == Activity.RESULT_OK) {
                TableOptions options = (TableOptions)data.getSerializableExtra(INTENT_EXTRA_TABLE_OPTIONS);
                // A missing extra sends nothing, so cancelling or returning without options
                // creates no table.
                if (options != null) {
                    TCPClientHolder.getTCPClient(currentTcpClient).sendTable(-1, options);
                }
            }
        }

        if (requestCode == 10001){
            mPurchaseHelper.onBaseActivityResult( requestCode, resultCode, data);
        }
    }

    /**
     * Delay, 15 s, between onResume and the single table check in checkPossibilityToStartGame.
     */
    private static final long TIME_TO_CHECK = 15000;

    /**
     * Finds the views, builds the two sort headers and then the adapter, and wires the list,
     * header, banner and mini chat listeners. The headers must exist before the adapter, because
     * their comparators go into its constructor.
     */
    private void initControls() {
        rootElement = (ViewGroup) findViewById(R.id.rootElement);
        headerContainer = (RelativeLayout)findViewById(R.id.headerContainer);
        tablesHeader = (MainHallTableHeader) getLayoutInflater().inflate(BaseApplication.getInstance().getMainHallHeaderLayoutId(), headerContainer, false);
        playersHeader = (PlayerTableHeader) getLayoutInflater().inflate(R.layout.chat_players_table_header_2, headerContainer, false);
        listView = (ListView) findViewById(R.id.listView);
        listView.setItemsCanFocus(true);
        try {
            // The adapter class is supplied by BaseApplication and built through its (List, List,
            // Comparator, Comparator) constructor, with empty tables and players lists and the two
            // header comparators.
            Constructor adapterConstructor = BaseApplication
                    .getInstance()
                    .getMainHallAdapterClass()
                    .getConstructor(List.class, List.class, Comparator.class, Comparator.class);
            if (adapterConstructor != null)
                adapter = (MainHallAdapter) adapterConstructor.newInstance(new ArrayList<BaseTable>(),
                        new ArrayList<Player>(),
                        tablesHeader.getComparator(),
                        playersHeader.getHeader());
        } catch (NoSuchMethodException e) {
            // On any reflection failure the stack trace is printed and initControls returns early,
            // so the list, buttons, banners and labels below are never looked up.
            e.printStackTrace();
            return;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return;
        }

        // The row holding the create-table button is added as a list header view, so it scrolls
        // with the list above the adapter rows.
        View view = getLayoutInflater().inflate(R.layout.main_hall_table_first_row, null, false);
        view.findViewById(R.id.createTable).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createTable();

            }
        });
        listView.addHeaderView(view);
        listView.setAdapter(adapter);
        menuButton = (Button) findViewById(R.id.menuButton);
        helpButton = (Button) findViewById(R.id.helpButton);
        listView.setOnScrollListener(new MyOnScrollListener());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through the list's header handling, so the header row
                // yields no table or player. A table opens the join dialog, a player opens the
                // player info screen by pid, and any other item is ignored.
                Object listItem = listView.getItemAtPosition(position);
                if (listItem instanceof BaseTable) {
                    showTableJoinDialog((BaseTable) listItem);
                } else if (listItem instanceof Player) {
                    Intent intent = new Intent(MainHallActivity.this, ChatPlayerInfoActivity.class);
                    intent.putExtra("PLAYER_EXTRA", ((Player) listItem).getPid());
                    startActivity(intent);
                }
            }
        });

        // A new sort column re-sorts the adapter's tables list in place, hands the adapter the new
        // comparator and redraws the list.
        tablesHeader.addOnComparatorChangedListener(new OnComparatorChangedListener() {

            @Override
            public void onComparatorChanged() {
                Collections.sort(adapter.getTables(), tablesHeader.getComparator());
                adapter.updateTableComparator(tablesHeader.getComparator());
                adapter.notifyDataSetChanged();
            }
        });

        // Same as the tables header, for the players list and the players header comparator.
        playersHeader.addOnComparatorChangedListener(new OnComparatorChangedListener() {

            @Override
            public void onComparatorChanged() {
                Collections.sort(adapter.getPlayers(), playersHeader.getHeader());
                adapter.updatePlayerComparator(playersHeader.getHeader());
                adapter.notifyDataSetChanged();
            }
        });

        // Both headers share headerContainer; MyOnScrollListener then keeps only the one that
        // matches the section at the top of the list.
        tablesHeader.setVisibility(View.VISIBLE);
        playersHeader.setVisibility(View.VISIBLE);
        headerContainer.addView(tablesHeader);
        headerContainer.addView(playersHeader);
        syvaVexBanner = (SyvaVexBanner) findViewById(R.id.syvaVexBanner);
        // Both banners start hidden; only showAppropriateBanner makes one of them visible.
        syvaVexBanner.setVisibility(View.GONE);
        tournamentBanner = (TournamentCell) findViewById(R.id.tournamentBanner);
        tournamentBanner.setVisibility(View.GONE);
        tournamentBanner.setSingleLine(true);
        tournamentBanner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainHallActivity.this, TournamentDetailsActivity.class);
                intent.putExtra("tournament", nextTournament);
                startActivity(intent);
            }
        });

        miniChat = (MiniChatView) findViewById(R.id.miniChatView);
        ticketLabel = (TextView) findViewById(R.id.ticketLabel);
        userNameLabel = (AutoResizeTextView) findViewById(R.id.userNameLabel);
        userRatingLabel = (TextView) findViewById(R.id.userRatingLabel);
        userAvatarView = (ImageView) findViewById(R.id.userAvatar);
        // A touch counts as a click when the finger moves less than 10 px on each axis and lifts
        // within 500 ms; then the lobby chat opens. Example: down at (100,50), up at (106,55)
        // after 300 ms opens it; up at (115,50) does not. Returning false leaves every event to
        // the view, so its own scrolling still works.
        miniChat.setOnTouchListener(new View.OnTouchListener() {

            private float startX;
            private float startY;
            private long startTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();
                    startTime = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if ((Math.abs(event.getX() - startX) < 10) && (Math.abs(event.getY() - startY) < 10) && (System.currentTimeMillis() - startTime < 500)) {
                        // Button click emulation
                        MainHallActivity.this.onChatButtonClick(null);
                    }

                }
                return false;
            }
        });

        totalLabel = (TextView) findViewById(R.id.totalLabel);
        lastActivityLabel = (TextView) findViewById(R.id.lastActivityLabel);
        invitationsCountBadge = (TextView) findViewById(R.id.badge);
        invitationsBox = (LinearLayout)findViewById(R.id.badgeBox);
        ticketBox = (RelativeLayout) findViewById(R.id.ticketBox);
        // In ONLY_FREE mode the ticket box is hidden but keeps its place in the layout.
        if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
            ticketBox.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs every second while resumed. Lists are copied into the adapter only when the
     * DataProvider's version number differs from the last copied one: with tableVersion 7 and a
     * provider version of 7 nothing happens; when the provider reports 8, replaceTables runs and
     * tableVersion becomes 8. It then refreshes the name, rating and avatar of the current player.
     */
    private final Runnable refreshTablesList = new Runnable() {
        @Override
        public void run() {
            DataProvider dataProvider = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider();

            int tlv = dataProvider.getTablesListVersion();
            if (tableVersion != tlv) {
                adapter.replaceTables(dataProvider.getTables());
                tableVersion = tlv;
            }

            int plv = dataProvider.getPlayersListVersion();
            if (playersVersion != plv) {
                // Only players matching REAL_PLAYER enter the adapter, so the total in
                // refreshStatusLine counts only those.
                adapter.replacePlayers(dataProvider.getPlayersList(DataProvider.PlayerFilter.REAL_PLAYER));
                playersVersion = plv;
            }

            Player player = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
            if (player != null) {
                Bitmap avatar = player.getAvatar(Player.AvatarSize.BIG);
                userNameLabel.setText(player.getName());
                userRatingLabel.setText(String.valueOf(player.getRating()));
                if (avatar == null) {
                    userAvatarView.setImageDrawable(null);
                } else {
                    BitmapDrawable avatarDrawable = new BitmapDrawable(getResources(), avatar);
                    userAvatarView.setImageDrawable(avatarDrawable);
                }
            }

            // Reposts itself; the loop ends only through removeCallbacks in onPause.
            handler.postDelayed(refreshTablesList, 1000);
        }
    };

    /**
     * Runs every second: shows the adapter's player count as the total, the last player activity
     * line and the current player's ticket balance.
     */
    private final Runnable refreshStatusLine = new Runnable() {
        @Override
        public void run() {
            DataProvider dataProvider = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider();

            totalLabel.setText(getString(R.string.total_with_arg, adapter.getPlayers().size()));
            DataProvider.PlayerListActivity activity = dataProvider.getLastActivity();
            // UNKNOWN activity clears the line; otherwise the activity text is followed directly
            // by the name of the player who caused it.
            if (activity == DataProvider.PlayerListActivity.UNKNOWN) {
                lastActivityLabel.setText("");
            } else {
                lastActivityLabel.setText(getString(activity.textResId) + dataProvider.getLastActivityPlayer().getName());
            }

            Player player = dataProvider.getCurrentPlayer();
            if (player != null) {
                ticketLabel.setText(Float.toString(player.getAccount()));
            }

            handler.postDelayed(refreshStatusLine, 1000);
        }
    };

    /**
     * While the DataProvider has no current player, shows a progress dialog and checks again after
     * one second; once a player is known it hides the dialog and stops reposting. onBackPressed
     * ignores the back key while that dialog is showing.
     */
    private Runnable checkTablesCount = new Runnable() {
        @Override
        public void run() {
            Player player = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
            if (player == null) {
                Log.d("checkTablesCount", "show dialog");
                UIUtils.showProgressDialog(MainHallActivity.this);
                handler.postDelayed(this, 1000);
            } else {
                Log.d("checkTablesCount", "hide dialog");
                UIUtils.hideProgressDialog();
            }
        }
    };

    private long timeOfOpening = 0;

    /**
     * Reposts itself every second until TIME_TO_CHECK has passed since onResume, then checks once
     * whether the current player still has a table and stops. Both branches of that check only
     * write log lines.
     */
    private Runnable checkPossibilityToStartGame = new Runnable() {
        @Override
        public void run() {
            // Some time after opening, checks whether the player still has a table.
            // This may happen if application was suspended while player was in the game.
            long now = System.currentTimeMillis();
            Log.e("checkPossibility", "unknown state");

            if (now - timeOfOpening > TIME_TO_CHECK) {
                Player player = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
                Log.e("checkPossibility", "player is known");
                if (player != null && player.getTable() != null) {
                    Log.e("checkPossibility", "evrth is bad. very bad");
                }
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Runnable which blinks invitations count badge.
     */
    Runnable invitesBlink = new Runnable() {
        @Override
        public void run() {
            int currentVisibility = invitationsCountBadge.getVisibility();
            if (currentVisibility == View.INVISIBLE) {
                invitationsCountBadge.setVisibility(View.VISIBLE);
            } else {
                invitationsCountBadge.setVisibility(View.INVISIBLE);
            }
            blinkCount++;

            if (blinkCount < 4) {
                if (currentVisibility == View.INVISIBLE) {
                    // We want first visible part to be short, so post with shorter delay
                    handler.postDelayed(this, 130);
                } else {
                    handler.postDelayed(this, 500);
                }
            } else {
                invitationsCountBadge.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Builds the dialog for a tapped table, with a Play line and a Watch line that are each a
     * button when allowed or white text giving the reason when not. Later checks overwrite earlier
     * reason texts, so with several reasons only the last one shows: a full, invite-only table
     * shows the invite-only text.
     */
    public void showTableJoinDialog(final BaseTable table) {
        Player player = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.main_hall_table_action_title) + table.getTableNumber());
        String playError = null;
        String watchError = null;
        boolean playAllowed = true;
        boolean watchAllowed = true;
        if (table.isAllPlaying()) {
            playError = getString(R.string.join_table_too_full);
            playAllowed = false;
        }
        if (table.getOpt().inviteOnly) {
            playError = getString(R.string.join_table_invite_only);
            playAllowed = false;
        }

        // For paid tables, a balance change reported by HTTPClient shows the reconnection dialog
        // and no join dialog. A non-money account or a balance below half the cost cannot play and
        // gets a Buy tickets button. Example: cost 10 needs a balance of at least 5, so a balance
        // of 4 shows the too-poor text.
        if (table.getOpt().cost > 0) {
            HTTPClient client = HTTPClient.getInstance();
            if (client.didBalanceChange()) {
                HTTPClient.showReconnectionRequiredDialog();
                return;
            }
            boolean needTickets = false;
            if (!client.currentUserInfo.isMoneyPlayer()) {
                playError = getString(R.string.join_table_not_money);
                needTickets = true;
                playAllowed = false;
            }
            if (client.currentUserInfo.accountBalance < (table.getOpt().cost / 2)) {
                playError = getString(R.string.join_table_too_poor);
                needTickets = true;
                playAllowed = false;
            }
            if (needTickets) {
                builder.setPositiveButton(R.string.buy_tickets, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buyTickets(MainHallActivity.this);
                    }
                });
            }
        }

        // Paid tables never allow watching; a table that also forbids watchers shows the
        // no-watchers text, since that check comes last.
        if (table.getOpt().cost > 0) {
            watchError = getString(R.string.join_table_no_watch_ticket);
            watchAllowed = false;
        }
        if (table.getOpt().noWatchers) {
            watchError = getString(R.string.join_table_no_watch_allowed);
            watchAllowed = false;
        }


        // When allowed, the reason strings are replaced by the action labels, which become the
        // button texts below.
        if (playAllowed) {
            playError = getString(R.string.main_hall_table_action_play);
        }
        if (watchAllowed) {
            watchError = getString(R.string.main_hall_table_action_watch);
        }
        LinearLayout ll = new LinearLayout(MainHallActivity.this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DIPConvertor.dptopx(30));
        margins.leftMargin = DIPConvertor.dptopx(8);
        margins.rightMargin = DIPConvertor.dptopx(8);
        margins.topMargin = DIPConvertor.dptopx(8);
        margins.bottomMargin = DIPConvertor.dptopx(8);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        // For game id 9 a text line with the table's long match description is placed above the
        // Play and Watch lines.
        if (Game.getInstance().getGameId() == 9) {
            LinearLayout.LayoutParams margins2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            margins2.leftMargin = DIPConvertor.dptopx(8);
            margins2.rightMargin = DIPConvertor.dptopx(8);
            margins2.topMargin = DIPConvertor.dptopx(8);
            margins2.bottomMargin = DIPConvertor.dptopx(8);
            TextView text = new TextView(MainHallActivity.this);
            text.setTextColor(Color.WHITE);
            text.setLayoutParams(margins2);
            text.setTextSize(18);
            text.setText(playError);
            text.setText(table.getMatchStringLong());
            ll.addView(text);
        }

        if (playAllowed) {
            Button playButton = new Button(MainHallActivity.this);
            playButton.setLayoutParams(buttonParams);
            playButton.setText(playError);
            playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    com.zenberel.utils.Log.d(getClass().getSimpleName(), "call joinTable from MainHallActivity, first item click");
                    TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().joinTable(MainHallActivity.this, table.getTid(),
                            TCPClient.JoinMode.PLAY, false);
                    // joinDialog is assigned before the dialog is shown, so it is set by the time
                    // either button can be pressed.
                    joinDialog.dismiss();
                }
            });
            ll.addView(playButton);
        } else {
            TextView text = new TextView(MainHallActivity.this);
            text.setTextColor(Color.WHITE);
            text.setLayoutParams(margins);
            text.setTextSize(18);
            text.setText(playError);
            ll.addView(text);
        }

        if (watchAllowed) {
            Button watchButton = new Button(MainHallActivity.this);
            watchButton.setLayoutParams(buttonParams);
            watchButton.setText(watchError);
            watchButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    com.zenberel.utils.Log.d(getClass().getSimpleName(), "call joinTable from MainHallActivity, second item click");
                    TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().joinTable(MainHallActivity.this, table.getTid(),
                            TCPClient.JoinMode.WATCH, false);
                    joinDialog.dismiss();
                }
            });
            ll.addView(watchButton);
        } else {
            TextView text = new TextView(MainHallActivity.this);
            text.setLayoutParams(margins);
            text.setTextSize(18);
            text.setTextColor(Color.WHITE);
            text.setText(watchError);
            ll.addView(text);
        }

        builder.setView(ll);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        joinDialog = builder.create();
        ((Dialog) joinDialog).show();
    }

    /**
     * Opens the lobby chat with table id -1 and the invites button enabled; the mini chat's tap
     * emulation calls it with a null view.
     */
    public void onChatButtonClick(View button) {
        final Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("intent_extra_table_id", -1);
        intent.putExtra("intent_extra_allow_invites_button", true);

        startActivity(intent);
    }

    /**
     * Opens ChatActivity without any extras.
     */
    public void showChat(View button) {
        startActivity(new Intent(this, ChatActivity.class));
    }

    public void showPreferences() {
        // The preferences screen class comes from BaseApplication, like the adapter, help and
        // create-table classes.
        Class preferencesActivity = BaseApplication.getInstance().getPreferencesActivityClass();
        Intent intent = new Intent(this, preferencesActivity);
        startActivity(intent);
    }

    /**
     * Started for a result so the chosen TableOptions come back to onActivityResult under
     * MAIN_HALL_INVOKED.
     */
    public void createTable() {
        Intent intent = new Intent(this, BaseApplication.getInstance().getCreateTableActivity());
        startActivityForResult(intent, MAIN_HALL_INVOKED);
    }

    @Override
    public void onInvitationsListChanged(List<BaseTable> list) {
        int invites = list.size();

        invitationsCountBadge.setText(Integer.toString(invites));
        if (invites > activeInvites) {
            // blink appearance
            blinkCount = 0;
            handler.post(invitesBlink);
        }
        activeInvites = invites;
    }

    @Override
    public void onBackPressed() {
        if (UIUtils.isProgressDialogShowing())
            return;

        final TCPClient client = TCPClientHolder.getTCPClient(currentTcpClient);
        if (client.getDataProvider().getTournament() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.tournament_exit_promt);
            builder.setPositiveButton(R.string.tournament_return, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    client.leaveTournamentRoom();
                }
            });
            builder.setNeutralButton(R.string.tournament_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    client.logout();
                    BaseActivity.switchToLoginScreen();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.logout_message);
            builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Player p = client.getDataProvider().getCurrentPlayer();
                    final boolean moneyPlayer = p != null && p.isMoneyPlayer();
                    client.disconnect();
                    HTTPClient.getInstance().setSession(null);
                    HTTPClient.getInstance().setUser(null);
                    Intent intent = new Intent(MainHallActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    try {
                        // A failing broadcast is only logged, so the logout above has already
                        // completed either way.
                        Intent i = new Intent(ACTION_CLEAR_SESSION);
                        BaseApplication.getInstance().sendBroadcast(i, "com.lirina.gamesuite.SINGLE_SIGN_ON");
                    } catch (Exception e) {
                        com.zenberel.utils.Log.w("Cannot clear single sign-on notification", e);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        }
    }
    /**
     * Static so any screen with a Context can show it. OK sends the user to VipSignupActivity when
     * registration is incomplete, otherwise to ConfirmSignupActivity when the e-mail is
     * unconfirmed; when both are done it starts nothing.
     */
    public static void showFullRegistrationRequiredDialog(final Context context){
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setMessage(R.string.main_menu_full_registration_requared);
        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!HTTPClient.getInstance().isRegistrationComplete()) {
                    Intent intent = new Intent(context, VipSignupActivity.class);
                    context.startActivity(intent);
                }
                else if(!HTTPClient.getInstance().isEmailConfirmed()){
                    Intent intent = new Intent(context, ConfirmSignupActivity.class);
                    context.startActivity(intent);
                    dialog.dismiss();
                }
            }
        });
        adb.setNegativeButton(R.string.cancel, null);
        adb.create().show();
    }

    public void showMenu(View button) {
        showMenu();
    }

    @Override
    protected int getMenuColumnsCount() {
        return 4;
    }

    @Override
    public void onMenuItemClick(int id) {
        switch (id) {
            case MENU_TABLE:
                createTable();
                break;
            case MENU_TICKET:
                buyTickets(this);
                break;
            case MENU_PREFERENCES:
                showPreferences();
                break;
            case MENU_ACCOUNT:
                if (HTTPClient.getInstance().isRegistrationComplete()) {
                    startActivity(new Intent(this, ManageAccountActivity.class));
                }
                else{
                    startActivity(new Intent(this, VipSignupActivity.class));
                }
                break;
            case MENU_TOURNAMENT:
                if (TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getTournament() == null) {
                    if (Game.getInstance().getGameId() == 4)
                        showTournaments(null, TournamentType.CRIBBAGE_REGULAR);
                    else
                        showTournaments(null);
                } else
                    showTournament(null);
                break;
            case MENU_TOURNAMENT_ACC:
                showTournaments(null, TournamentType.CRIBBAGE_ACC);
                break;
            case MENU_MORE_GAMES:
                break;
            case MENU_EXIT:
                onBackPressed();
                break;
            case MENU_INVITE_FRIENDS:
                Sharing.inviteFacebookFriends();
                break;
            case MENU_CONTACT_US:
                startActivity(new Intent(this, ContactUsActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * The help activity gets a boolean extra whose key is the asset path of the full help in FULL
     * mode or the short help in any other mode; the {lang} part is passed unchanged.
     */
    public void showHelp(View button) {
        final Intent intent = new Intent(this, BaseApplication.getInstance().getHelpActivityClass());
        if (Mode.getCurrentMode() == Mode.FULL) {
            intent.putExtra("file:///android_asset/help/{lang}/help.html", true);
        } else {
            intent.putExtra("file:///android_asset/help/{lang}/help-short.html", true);
        }
        startActivity(intent);
    }

    public void showTournaments(View button) {
        showTournaments(button, null);
    }

    /**
     * The type travels as its enum ordinal, so the receiver must read it with the same enum order;
     * a null type adds no extra and the list is unfiltered.
     */
    public void showTournaments(View button, @Nullable TournamentType tournamentType) {
        Intent intent = new Intent(this, TournamentsListActivity.class);
        if (tournamentType != null) {
            intent.putExtra("INTENT_PARAM_TOURNAMENT_TYPE", tournamentType.ordinal());
        }
        startActivity(intent);
    }

    /**
     * Opens details for the tournament the DataProvider holds at the moment of the call.
     */
    public void showTournament(View button) {
        Intent intent = new Intent(this, TournamentDetailsActivity.class);
        intent.putExtra("tournament", TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getTournament());
        startActivity(intent);
    }

    /**
     * Fetches at once and then every 180 s; each run starts a new GetNextTournamentTask.
     */
    private Runnable refreshTournamentBanner = new Runnable() {
        @Override
        public void run() {
            new GetNextTournamentTask().execute();
            handler.postDelayed(refreshTournamentBanner, 180 * 1000);
        }
    };

    /**
     * Runs every second. Once the tournament's seconds until start turn negative, it clears
     * nextTournament and the banner's tournament and chooses the banner again; otherwise it
     * refreshes the banner's countdown.
     */
    private Runnable refreshTournamentTime = new Runnable() {
        @Override
        public void run() {
            if (nextTournament != null) {
                if (nextTournament.getSecondsUntilStart() < 0) {
                    // Tournament has started. Hide banner
                    nextTournament = null;
                    tournamentBanner.setTournament(nextTournament);
                    showAppropriateBanner();
                }
                tournamentBanner.refreshTime();
            }
            handler.postDelayed(refreshTournamentTime, 1000);
        }
    };

    /**
     * Adds up the time the buy-tickets banner stays visible, one tick per second. The first tick
     * after a start adds nothing because lastBuyTicketsBannerCheck is 0; later ticks add about
     * 1000 ms each. Once the total reaches 20 s, showAppropriateBanner is called and this tick
     * stops reposting. When the banner is not visible, the timestamp is reset and the tick stops
     * too.
     */
    private Runnable checkBuyTicketsBanner = new Runnable() {
        @Override
        public void run() {
            if (syvaVexBanner.getVisibility() == View.VISIBLE) {
                if (lastBuyTicketsBannerCheck != 0) {
                    buyTicketsBannerVisibleDuration += System.currentTimeMillis() - lastBuyTicketsBannerCheck;
                }
                if (buyTicketsBannerVisibleDuration >= BUY_TICKETS_BANNER_MAX_VISIBLE_DURATION) {
                    showAppropriateBanner();
                } else {
                    handler.postDelayed(checkBuyTicketsBanner, 1 * 1000);
                }
                lastBuyTicketsBannerCheck = System.currentTimeMillis();
            } else {
                lastBuyTicketsBannerCheck = 0;
            }
        }
    };

    /**
     * Swaps the sticky headers by list section: tables at the top show the tables header and
     * remove the players header; otherwise the tables header turns INVISIBLE, keeping its space,
     * and the players header shows.
     */
    private class MyOnScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Section 0 holds the tables
            if (adapter.getSectionIndex(firstVisibleItem) == 0) {
                tablesHeader.setVisibility(View.VISIBLE);
                playersHeader.setVisibility(View.GONE);
            } else {
                tablesHeader.setVisibility(View.INVISIBLE);
                playersHeader.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}
    }

    /**
     * Fetches the tournament list off the main thread; any exception yields a null result.
     */
    private class GetNextTournamentTask extends AsyncTask<Void, Void, Map<String, String>> {
        @Override
        protected Map<String, String> doInBackground(Void... params) {
            try {
                Map<String, String> tournamentsRequestParams = new HashMap<String, String>();
                tournamentsRequestParams.put("gameid", Integer.toString(Game.getInstance().getGameId()));
                if (Game.getInstance().getGameId() == 4) {
                    // The extra acc parameter is only sent for game id 4.
                    tournamentsRequestParams.put("acc", "0");
                }

                return ApiWrapper.requestAction("tourneys", tournamentsRequestParams);

            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);

            try {
                ArrayList<Tournament> tournaments = new ArrayList<Tournament>();
                JSONArray arr = new JSONArray(result.get("P"));

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    Tournament t = new Tournament(obj);
                    if (t.getStatus() == Tournament.Status.PENDING) {
                        tournaments.add(t);
                    }
                }

                Collections.sort(tournaments);

                nextTournament = null;
                if (tournaments.size() > 0) {
                    Tournament t = tournaments.get(0);
                    int secondsLeft = t.getSecondsUntilStart();
                    final int FIFTEEN_MINUTES = 60 * 15;
                    if (secondsLeft > 0 && secondsLeft < FIFTEEN_MINUTES) {
                        nextTournament = t;
                    }
                }
            } catch (Exception e) {
                if (com.zenberel.utils.Log.LOG_ENABLED)
                    e.printStackTrace();
                nextTournament = null;
            }
            // Runs on the main thread, so the banner can be updated and the banner choice redone
            // here.
            tournamentBanner.setTournament(nextTournament);
            showAppropriateBanner();
        }
    }

    /**
     * Hides both banners first, then shows at most one. Only in FULL mode: a tournament on the
     * banner always wins; otherwise, for a known player without money status, the buy-tickets
     * banner shows while its time budget remains (restarting the visibility tick) or stays if it
     * was visible before this call. With no current player both banners stay hidden.
     */
    private void showAppropriateBanner() {
        boolean buyTicketBannerWasVisible = syvaVexBanner.getVisibility() == View.VISIBLE;
        tournamentBanner.setVisibility(View.GONE);
        syvaVexBanner.setVisibility(View.GONE);
        if (Mode.getCurrentMode() == Mode.FULL) {
            if (tournamentBanner.getTournament() != null) {
                tournamentBanner.setVisibility(View.VISIBLE);
            } else {
                Player currentPlayer = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
                if (currentPlayer == null) {
                    return;
                }
                if (!currentPlayer.isMoneyPlayer()) {
                    if (shouldDisplayBuyTicketsBanner()) {
                        syvaVexBanner.setVisibility(View.VISIBLE);
                        // Reset so the tick started next begins counting from its own first run.
                        lastBuyTicketsBannerCheck = 0;
                        handler.post(checkBuyTicketsBanner);
                    } else if (buyTicketBannerWasVisible){
                        syvaVexBanner.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * False in ONLY_FREE mode; otherwise true until the banner's total visible time, shared by all
     * instances, reaches 20 s.
     */
    public boolean shouldDisplayBuyTicketsBanner() {
        if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
            return false;
        }
        return buyTicketsBannerVisibleDuration < BUY_TICKETS_BANNER_MAX_VISIBLE_DURATION;
    }

    /**
     * Refreshes the tables header and shows the ticket box in every mode except ONLY_FREE.
     */
    public void refresh() {
        tablesHeader.refresh();
        if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
            ticketBox.setVisibility(View.INVISIBLE);
        } else {
            ticketBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }
}
