/*
 * Client-side model of one game table: twelve seat slots, the table options, the owner, its chat
 * lines and a lazily created game state. Seats 0 and 1 are white and black. Changes to the first
 * GAME_PLAYERS seats are forwarded to the game state before registered listeners are told. As a
 * ChatDataSource, it serves its own seated players while every game seat is filled and otherwise
 * defers to the connection's data provider from TCPClientHolder. Version counters let chat views
 * notice changes without comparing lists.
 */
package com.syvavex.base.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.model.BaseGameState;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class BaseTable implements ChatDataSource {
    /**
     * Number of leading seats that isAllPlaying, imAloneOnTable and setPlayer's game state
     * notifications treat as game seats; it is a mutable static shared by all tables.
     */
    public static int GAME_PLAYERS = 2;
    public static final int MAX_PLAYERS = 12;

    protected int tcpConnection;
    private BaseGameState gameState;

    private int messagesVersion;
    private List<ChatLine> chatLines = new LinkedList<ChatLine>();
    private String cachedTicketString;

    protected int playersListVersion;
    protected Player[] players = new Player[MAX_PLAYERS];

    protected int tid;
    protected int ownerId;
    protected TableOptions opt;

    public BaseTable(int tcpConnection, int tableNo, TableOptions tableOptions) {
        this.tcpConnection = tcpConnection;
        tid = tableNo;
        opt = tableOptions;
    }

    public interface OnTableChangedListener {
        void onPlayersChanged();

        void onPlayersSwap();

        void onOptionsChanged();
    }

    protected List<OnTableChangedListener> listeners = new LinkedList<OnTableChangedListener>();

    public int getTcpConnection() {
        return tcpConnection;
    }

    public int getTid() {
        return tid;
    }

    public String getTableNumber() {
        // tid is zero-based and the displayed number adds one, so tid 0 is shown as table 1.
        return Integer.toString(tid+1);
    }

    public Player getWhitePlayer() {
        return players[0];
    }

    public Player getBlackPlayer() {
        return players[1];
    }

    public Player getBluePlayer() {
        return (2 < players.length) ? players[2] : null;
    }

    public Player getRedPlayer() {
        return (3 < players.length) ? players[3] : null;
    }

    /**
     * Always returns four entries in the order white, black, blue, red, with empty seats as null.
     */
    public List<Player> getPlayers() {
        final List<Player> list = new ArrayList<Player>();
        list.add(getWhitePlayer());
        list.add(getBlackPlayer());
        list.add(getBluePlayer());
        list.add(getRedPlayer());
        return list;
    }

    public Player getPlayer(int idx) {
        if (idx >= MAX_PLAYERS)
            throw new IndexOutOfBoundsException("Only " + MAX_PLAYERS + " available per table. Accessed index: " + idx);

        return players[idx];
    }

    public Player getPlayerByPid(int pid) {
        // Searches getPlayersList, which is the connection's list whenever a game seat is empty,
        // so the result may be a player who is not seated here.
        for(Player p : getPlayersList())
            if(p.getPid() == pid)
                return p;

        return null;
    }

    void setPlayer(int idx, Player player) {
        if(idx >= MAX_PLAYERS)
            throw new IndexOutOfBoundsException("Only " + MAX_PLAYERS + " available per table. Accessed index: " + idx);

        //Get previous
        Player prevPlayer = players[idx];
        //Set new
        players[idx] = player;
        // Bumped on every assignment, including setting the same player again or clearing an
        // already empty seat.
        playersListVersion++;

        //Notify game state
        if(gameState != null && idx < GAME_PLAYERS) {
            // A null player means the seat was vacated, so the game state is given the previous
            // occupant.
            if(player == null)
                gameState.onPlayerLeft(prevPlayer);
            else
                gameState.onPlayerJoined(player);
        }

        for(OnTableChangedListener l : listeners)
            l.onPlayersChanged();
    }

    /**
     * Writes seats 0 and 1 directly. Unlike setPlayer, it neither bumps playersListVersion nor
     * notifies the game state; only onPlayersSwap fires.
     */
    void swapPlayers(Player p1, Player p2) {
        players[0] = p1;
        players[1] = p2;
        for(OnTableChangedListener l : listeners)
            l.onPlayersSwap();
    }

    boolean hasPlayers() {
        for(int idx = 0; idx < MAX_PLAYERS; idx++)
            if(players[idx] != null)
                return true;

        return false;
    }

    public String getWhitePlayerName() {
        return players[0] != null ? players[0].getMoneyUsername() : "";
    }

    public String getWhitePlayerRating() {
        return players[0] != null ? Integer.toString(players[0].getRating()) : "";
    }

    public String getBlackPlayerName() {
        return players[1] != null ? players[1].getMoneyUsername() : "";
    }

    public String getBlackPlayerRating() {
        return players[1] != null ? Integer.toString(players[1].getRating()) : "";
    }

    /**
     * Values below divide are shown as a half; otherwise integer division is used. With divide 2,
     * cost 1 gives "1/2" and cost 5 gives "2".
     */
    protected static String convertInt(int val, int divide, boolean decimal) {
        return (val < divide) ? decimal ? "0.5" : "1/2" : Integer.toString(val/divide);
    }

    public boolean isTicketGame() {
        return opt.cost > 0;
    }

    public String getTicketString() {
        if(opt.cost == 0)
            return "";

        // Kept until setOpt replaces the options and clears it.
        if (cachedTicketString == null) {
            cachedTicketString = convertInt(opt.cost, 2, false);
        }

        return cachedTicketString;
    }

    public boolean isLadderGame() {
        return opt.ladder;
    }

    public String getLadderString() {
        return opt.ladder ? "L" : "";
    }

    public abstract String getMatchString();

    public abstract String getMatchStringLong();

    public TableOptions getOpt() {
        return opt;
    }

    void setOpt(TableOptions opt) {
        this.opt = opt;
        cachedTicketString = null;
        for(OnTableChangedListener l : listeners)
            l.onOptionsChanged();
    }

    public int getOwner() {
        return ownerId;
    }

    void setOwner(int owner) {
        ownerId = owner;
    }

    public boolean isAllPlaying() {
        for(int i = 0; i < GAME_PLAYERS; i++)
            if(players[i] == null)
                return false;

        return true;
    }

    /**
     * True only if some game seat holds pid and every occupied game seat holds pid. Seats [pid,
     * empty] give true, [pid, other] and [other, pid] give false, and all-empty seats give false.
     */
    public boolean imAloneOnTable(int pid) {
        Boolean res = null;
        for(int i = 0; i < GAME_PLAYERS; i++) {
            if(players[i] != null) {
                // res is set to true only while it is still null, so a later matching seat cannot
                // undo a false set by another player.
                if(players[i].getPid() == pid && res == null)
                    res = true;
                else if(players[i].getPid() != pid)
                    res = false;
            }
        }

        if(res == null)
            return false;
        return res;
    }

    public void chatLineReceived(ChatLine line) {
        chatLines.add(line);
        messagesVersion++;
    }

    @Override
    public int getPlayersListVersion() {
        // A full table reports its own counter; otherwise the version comes from the connection's
        // data provider, matching the list getPlayersList returns.
        if(isAllPlaying())
            return playersListVersion;
        return TCPClientHolder.getTCPClient(tcpConnection).getDataProvider().getPlayersListVersion();
    }

    @Override
    public List<Player> getPlayersList() {
        if(isAllPlaying()) {
            final LinkedList<Player> pl = new LinkedList<Player>();
            for(Player p : players)
                if(p != null)
                    pl.add(p);
            return pl;
        }
        return TCPClientHolder.getTCPClient(tcpConnection).getDataProvider().getPlayersList();
    }

    @Override
    public int getMessagesListVersion() {
        return messagesVersion;
    }

    @Override
    public List<ChatLine> getMessages() {
        // Returns a copy, so callers cannot change the table's own chat list.
        return new ArrayList<ChatLine>(chatLines);
    }

    @Override
    public String getChatTitle() {
        return String.format(BaseApplication.getInstance().getString(R.string.chat_title_table), tid+1);
    }

    @Override
    public int getChatTableId() {
        return tid;
    }

    /**
     * Admins may always watch. On paid tables (cost above zero) no one else may, and on free
     * tables the noWatchers option decides.
     */
    public boolean canWatch(Player p) {
        if(p == null)
            return false;

        if(p.isAdmin())
            return true;

        if(opt.cost > 0)
            return false;

        return !opt.noWatchers;
    }

    public boolean canJoin(Player p) {
        if(p == null)
            return false;

        if(isAllPlaying())
            return false;

        if(opt.cost == 0)
            return true;

        // Paid tables require a money player whose account holds at least the ticket cost.
        return p.isMoneyPlayer() && p.getAccount() >= opt.cost;
    }

    public BaseGameState getGameState() {
        if(gameState == null) {
            //Create game state
            Log.d("Creating new game state for table " + tid);
            // Created on first access through the game factory; resetGameState discards it.
            gameState = AbstractGameFactory.getInstance().createGameState(this);
        }

        return gameState;
    }

    public void resetGameState() {
        if(gameState != null) {
            Log.d("Reseting game state for table " + tid);
            // Shuts the state down before dropping it, and also clears the chat; messagesVersion
            // is not reset and keeps counting up.
            gameState.onShutdown();
            gameState = null;
        }
        chatLines.clear();
    }

    public boolean isPhantomTable() {
        return false;
    }

    public void addOnTableChangedListener(OnTableChangedListener l) {
        // Duplicates are ignored, so a listener that is registered twice is still notified once.
        if(!listeners.contains(l))
            listeners.add(l);
    }

    public void removeOnTableChangedListener(OnTableChangedListener l) {
        listeners.remove(l);
    }
}
