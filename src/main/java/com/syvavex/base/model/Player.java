/*
 * Client-side model of one player: identity, rating, status bit flags, local mute/ignore filters,
 * table seat, account balance and avatar. Status bits come from the constructor or from a Stat
 * read off a DataInputStream, and most boolean queries test them against Flag masks. Avatars
 * resolve in order: bot image, built-in avatar index, cached custom bitmap, a rescaled bitmap of
 * another size, and finally a background download keyed by the Stat user id. That download first
 * asks the TCP client for the player's statistics when needed, then sets the bitmap on the UI
 * thread. Account and avatar changes are pushed to listener lists that are created lazily.
 */
package com.syvavex.base.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.zenberel.utils.Log;
import com.zenberel.utils.SharedHTTPClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("unused")
public class Player {
    /**
     * Null until setStatistics runs; the avatar download waits on it for the user id.
     */
    private Stat statistics;
    /**
     * Key passed to TCPClientHolder.getTCPClient to find the connection that owns this player.
     */
    private int tcpConnection;
    private int pid;
    private String name;
    private boolean bot;
    private boolean away;
    private int rating;
    private int avatar;
    private byte gender;
    private long avatarChanged;
    /**
     * Bit set tested against Flag values; replaced wholesale by setStatistics.
     */
    private int status;
    private float account;
    private boolean join;
    private BaseTable table;
    private String country;
    private String countryCode;
    private long timeLag;
    /**
     * Local bits from the private Filter enum, independent of the server status.
     */
    private int filter;
    private List<OnAccountChangedListener> listeners;
    /**
     * Indexed by AvatarSize.value; entries stay null until setAvatar stores a bitmap.
     */
    private Bitmap[] avatarBitmaps = new Bitmap[AvatarSize.values().length];
    private List<OnAvatarChangedListener> avatarListeners;
    /**
     * Non-null while a download runs, so getAvatar starts at most one at a time.
     */
    private DownloadCustomAvatarTask currentDownloadTask;

    /**
     * Compares only pids; if either argument is null the result is false, even when both are.
     */
    public static boolean equal(Player player1, Player player2) {
        if (player1 != null && player2 != null) {
            return (player1.getPid() == player2.getPid());
        } else {
            return false;
        }
    }

    public Player(int tcpConnection, int pid, String name, int rating, int status, boolean join, boolean away, int avatar) {
        this.tcpConnection = tcpConnection;
        this.pid = pid;
        this.name = name;
        this.rating = rating;
        this.status = status;
        this.join = join;
        this.away = away;
        this.avatar = avatar;
    }

    public Player(int tcpConnection, int pid, String name, int rating, int status, boolean join, boolean away,
                  int avatar, byte gender) {
        this.tcpConnection = tcpConnection;
        this.pid = pid;
        this.name = name;
        this.rating = rating;
        this.status = status;
        this.join = join;
        this.away = away;
        this.avatar = avatar;
        this.gender = gender;
    }

    public boolean isHaveAvatar(AvatarSize size) {
        // Built-in avatars use indexes 1 to avatarCount-1; 0 means none, which setAvatar relies
        // on.
        if (avatar < Avatar.avatarCount && avatar >= 1) {
            return true;
        }

        if (isBotPlayer()) {
            return true;
        }

        return avatarBitmaps[size.value] != null;
    }

    /**
     * Returns avatar of requested size, scaling another available size if the requested one is missing.
     * Will initiate download if medium size is requested and not available.
     */
    public Bitmap getAvatar(AvatarSize size) {
        // Same priority as isHaveAvatar: bots first, then a built-in index, before any custom
        // bitmap is checked.
        if (isBotPlayer()) {
            return Avatar.getBotAvatar(avatar);
        } else if (avatar < Avatar.avatarCount && avatar >= 1) {
            return Avatar.getAvatar(size, avatar);
        }

        Bitmap requestedSize = avatarBitmaps[size.value];
        if (requestedSize != null)
            return requestedSize;

        Bitmap result = null;
        // try to scale any available size
        for (AvatarSize available : AvatarSize.values()) {
            if (avatarBitmaps[available.value] != null) {

                // Takes the first non-null size in enum order; a pair without a listed factor is
                // copied at its own size.
                float scaleFactor = 1;
                // For example a 80x80 MEDIUM bitmap gives a 60x60 SMALL result, and a 40x40 SMALL
                // gives 60x60 for MEDIUM.
                if (size == AvatarSize.SMALL && available == AvatarSize.MEDIUM)
                    scaleFactor = 0.75f;
                else if (size == AvatarSize.MEDIUM && available == AvatarSize.SMALL)
                    scaleFactor = 1.5f;

                result = avatarBitmaps[available.value];
                // The scaled copy is returned but not cached, so the next call scales again.
                result = Bitmap.createScaledBitmap(result, Math.round(result.getWidth() * scaleFactor), Math.round(result.getHeight() * scaleFactor), true);
                break;
            }
        }

        // Only MEDIUM triggers a download, and only when none is running; other sizes may return
        // null with nothing pending.
        if (size == AvatarSize.MEDIUM && currentDownloadTask == null) {
            // try download medium image from site
            currentDownloadTask = new DownloadCustomAvatarTask();
            currentDownloadTask.execute(size);
        }

        return result;
    }

    public void setAvatar(AvatarSize size, Bitmap avatar) {
        if (Log.LOG_ENABLED) {
            Log.d("Recieved avatar of size " + size + "(" + avatar.getWidth() + "x" + avatar.getHeight() + ") for player " + this.getName());
        }
        // Zeroing the index moves getAvatar and isHaveAvatar past the built-in branch to the
        // stored bitmaps.
        this.avatar = 0;
        avatarBitmaps[size.value] = avatar;

        if (avatarListeners != null) {
            for (OnAvatarChangedListener listener : avatarListeners) {
                listener.onNewAvatarDownloaded();
            }
        }
    }

    /**
     * Cached custom bitmaps are kept, but an index from 1 to avatarCount-1 takes priority over
     * them.
     */
    public void setStandardAvatar(int avatar) {
        this.avatar = avatar;

        if (avatarListeners != null) {
            for (OnAvatarChangedListener listener : avatarListeners) {
                listener.onNewAvatarDownloaded();
            }
        }
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }


    public void setLag(long lag) {
        this.timeLag = lag; 
    }

    public long getLag() {
        return timeLag;
    }

    public int getPid() {
        return pid;
    }

    public String getName() {
        return name;
    }

    public String getMoneyUsername() {
        // Prefixes '$' only when the MONEY bit is set and the app mode is FULL.
        if ((this.status & Flag.MONEY.value) > 0 && Mode.getCurrentMode() == Mode.FULL)
            return '$' + getName();
        return getName();
    }

    /**
     * Both the BOT and PHANTOM bits must be present.
     */
    public boolean isPhantomBot() {
        return (status & Flag.BOT.value) > 0 && (status & Flag.PHANTOM.value) > 0;
    }

    public int getRating() {
        return rating;
    }

    public byte getGender() {
        return gender;
    }

    public boolean isAway() {
        return away;
    }

    public boolean isBot() {
        return bot;
    }

    public boolean isAdmin() {
        return (status & Flag.ADM.value) != 0;
    }

    public boolean isBotPlayer() {
        return (status & Flag.BOT.value) != 0;
    }

    public boolean canSendLogs() {
        return (status & Flag.ADM.value) != 0 || (status & Flag.ANDRDEBUG.value) != 0;
    }

    public Limit getLimit() {
        // LIMIT50 is 0xC000, the union of LIMIT10 (0x4000) and LIMIT25 (0x8000), so it must be
        // tested first: 0xC000 gives LIMIT_50, 0x4000 alone LIMIT_10, 0x8000 alone LIMIT_25.
        if ((status & Flag.LIMIT50.value) == Flag.LIMIT50.value) {
            return Limit.LIMIT_50;
        } else if ((status & Flag.LIMIT10.value) == Flag.LIMIT10.value) {
            return Limit.LIMIT_10;
        } else if ((status & Flag.LIMIT25.value) == Flag.LIMIT25.value) {
            return Limit.LIMIT_25;
        } else {
            return Limit.LIMIT_NONE;
        }
    }

    /**
     * Prices are in half-ticket units, twice the ticket count; the labels come from string
     * resources.
     */
    public List<PriceOption> getAvailablePriceOptions() {
        Context c = BaseApplication.getInstance();
        Limit ticketsCount = getLimit();

        List<PriceOption> options = new ArrayList<>();
        // These four options are added whatever the limit is.
        options.add(new PriceOption(1, "1/2 " + c.getString(R.string.tickets)));
        options.add(new PriceOption(2, "1 " + c.getString(R.string.ticket)));
        options.add(new PriceOption(4, "2 " + c.getString(R.string.tickets)));
        options.add(new PriceOption(6, "3 " + c.getString(R.string.tickets)));
        // Each loop stops at the first step above the limit; with LIMIT_25 this adds 5 to 25, and
        // the later loops break on their first value.
        for (int i = 5; i < 100; i += 5) {
            if (i > ticketsCount.value)
                break;
            options.add(new PriceOption(i * 2, Integer.toString(i) + " " + c.getString(R.string.tickets)));
        }
        for (int i = 100; i < 150; i += 10) {
            if (i > ticketsCount.value)
                break;
            options.add(new PriceOption(i * 2, Integer.toString(i) + " " + c.getString(R.string.tickets)));
        }
        // With LIMIT_NONE (200) the steps reach 150, 175 and 200 tickets, which are prices 300,
        // 350 and 400.
        for (int i = 150; i <= 200; i += 25) {
            if (i > ticketsCount.value)
                break;
            options.add(new PriceOption(i * 2, Integer.toString(i) + " " + c.getString(R.string.tickets)));
        }

        return options;
    }

    void setBot(boolean bot) {
        this.bot = bot;
    }

    void setAway(boolean away) {
        this.away = away;
    }

    /**
     * Same-table test by tid; false if either table is missing.
     */
    public boolean isMyTable(BaseTable table) {
        if (table == null || this.getTable() == null) return false;

        return (this.getTable().getTid() == table.getTid());
    }

    public int getSeat(BaseTable table) {
        if (table == null) return -1;

        int seat = -1;
        // Returns the first seat among MAX_PLAYERS whose pid matches, or -1.
        for (int i = 0; i < BaseTable.MAX_PLAYERS; i++) {
            Player p = table.getPlayer(i);
            if (p != null && p.getPid() == this.getPid()) {
                seat = i;

                break;
            }
        }

        return seat;
    }

    public boolean isPlaying(BaseTable table) {
        if (table == null) return false;

        int seat = getSeat(table);
        // Seats below GAME_PLAYERS are playing seats; higher ones count as watching in getStatus.
        return seat >= 0 && seat < BaseTable.GAME_PLAYERS;
    }

    public boolean isNotPlayer() {
        if(table == null)
            return true;
        // True unless the player sits in a playing seat while that table's game is in progress.
        return !(isPlaying(table) && table.getGameState().isGameInProgress());
    }

    public boolean isIdle() {
        return (table == null);
    }

    public boolean isMuted() {
        return (filter & Filter.MUTE.value) != 0;
    }

    /**
     * Changes only the MUTE bit, leaving IGNORE unchanged.
     */
    public void setMuted(boolean muted) {
        if (muted) {
            filter |= Filter.MUTE.value;
        } else {
            filter &= ~Filter.MUTE.value;
        }
    }

    public boolean isIgnored() {
        return (filter & Filter.IGNORE.value) != 0;
    }

    public void setIgnored(boolean ignored) {
        if (ignored) {
            filter |= Filter.IGNORE.value;
        } else {
            filter &= ~Filter.IGNORE.value;
        }
    }

    public boolean isMoneyPlayer() {
        // ONLY_FREE mode hides the MONEY bit.
        if (Mode.getCurrentMode() == Mode.ONLY_FREE) return false;
        return (status & Flag.MONEY.value) != 0;
    }

    public boolean isVip() {
        return (status & Flag.VIP.value) != 0;
    }

    public boolean isTD() {
        return (status & Flag.TD.value) != 0;
    }

    public boolean isTester() {
        return (status & Flag.TESTER.value) != 0;
    }

    public BaseTable getTable() {
        return table;
    }

    void setTable(BaseTable table) {
        this.table = table;
    }

    public Stat getStatistics() {
        return statistics;
    }

    void setStatistics(Stat statistics) {
        this.statistics = statistics;
        // Status and rating are overwritten by the Stat values, so later flag queries use the
        // server data.
        this.status = statistics.status;
        this.rating = statistics.rating;
    }

    /**
     * Priority is away, idle, watching, then playing or waiting; a seat of -1 at the table falls
     * through to the last two.
     */
    public String getStatus() {
        Context c = BaseApplication.getInstance();

        if (away)
            return c.getString(R.string.player_status_away);

        if (table == null)
            return c.getString(R.string.player_status_idle);

        int mySeat = getSeat(table);
        if (mySeat >= BaseTable.GAME_PLAYERS)
            return c.getString(R.string.player_status_watching);

        if (table.isAllPlaying())
            return c.getString(R.string.player_status_playing);
        else
            return c.getString(R.string.player_status_waiting);
    }

    public float getAccount() {
        return account;
    }

    public void setAccount(float account) {
        // Every listener is notified, even when the value is unchanged.
        this.account = account;
        if (listeners != null) {
            for (OnAccountChangedListener listener : listeners) {
                listener.onAccountChanged(account);
            }
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Creates the list on first use; adding the same listener again does nothing.
     */
    public void addOnAccountChangedListener(OnAccountChangedListener listener) {
        if (listeners == null) listeners = new LinkedList<>();
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Must follow an add call, since the list is created only there.
     */
    public void removeOnAccountChangedListener(OnAccountChangedListener listener) {
        listeners.remove(listener);
    }

    public void addOnAvatarChangedListener(OnAvatarChangedListener listener) {
        if (avatarListeners == null) {
            avatarListeners = new LinkedList<>();
        }
        if (!avatarListeners.contains(listener)) {
            avatarListeners.add(listener);
        }
    }

    public void removeOnAvatarChangedListener(OnAvatarChangedListener listener) {
        avatarListeners.remove(listener);
    }

    public interface OnAccountChangedListener {
        void onAccountChanged(float account);
    }

    public enum Flag {
        MUTE(1),
        ADM(2),
        TESTER(4),
        BADGUY(8),
        TD(0x10),
        RESERVED2(0x20),
        VIP(0x40),
        MONEY(0x80),
        PROMO(0x400),
        LIMIT(0x2000),
        LIMIT10(0x4000),
        LIMIT25(0x8000),
        /**
         * The numeric values let getLimit decode combined bits; CLUB shares 0x2000 with LIMIT.
         */
        LIMIT50(0xC000),
        CHEATER(0x00010000),
        KID(0x00080000),
        CLUB(0x2000),
        BOT(0x08000000),
        ANDRDEBUG(0x04000000),
        PHANTOM(0x10000000);

        final public int value;

        Flag(int val) {
            this.value = val;
        }
    }

    private enum Filter {
        NONE(0),
        MUTE(1),
        IGNORE(2);

        final public int value;

        Filter(int val) {
            this.value = val;
        }
    }

    public enum Limit {
        LIMIT_10(10),
        LIMIT_25(25),
        LIMIT_50(50),
        /**
         * 200 is the cap reached by the last price loop.
         */
        LIMIT_NONE(200);

        final public int value;

        Limit(int v) {
            this.value = v;
        }
    }

    /**
     * Implements CharSequence by delegating to the description, so an option can be shown directly
     * as text.
     */
    public static class PriceOption implements CharSequence {
        public final int price;
        public final String description;

        private PriceOption(int price, String description) {
            this.price = price;
            this.description = description;
        }

        @Override
        public char charAt(int i) {
            return description.charAt(i);
        }

        @Override
        public int length() {
            return description.length();
        }

        @Override
        public CharSequence subSequence(int i, int i1) {
            return description.subSequence(i, i1);
        }

        public String toString() {
            return description;
        }
    }

    /**
     * Fields are read in a fixed order that must match the stream layout.
     */
    public static class Stat {
        public final long userId;
        private int status;
        public final long lastLogin;
        public final long onlineTime;
        public final int realLevel;
        public final int registration;
        public final int nGames;
        public final int nWin;
        public final int nLost;
        public final int nDraw;
        public final int avgOppRating;
        private int rating;
        public final int maxRating;
        public final int nMt;
        public final int nMtWin;
        public final int nTr;
        public final int nTr1;
        public final int nTr2;
        public final int nTr3;
        public final int ladderPos;

        public Stat(DataInputStream d) throws IOException {
            int gameId = Game.getInstance().getGameId();
            // For game ids 3 and 4 the id is one 64-bit value; otherwise the long cast keeps the
            // multiply from overflowing int.
            if (gameId == 3 || gameId == 4) {
                userId = d.readLong();
            } else {
                // userid is a combination of two 32-bit integers
                userId = (long) Integer.MAX_VALUE * d.readInt() + d.readInt();
            }
            status = d.readInt();
            // Times arrive as 32-bit ints and are widened to long.
            lastLogin = d.readInt();
            onlineTime = d.readInt();
            realLevel = d.readInt();
            registration = d.readInt();
            nGames = d.readInt();
            nWin = d.readInt();
            nLost = d.readInt();
            nDraw = d.readInt();
            avgOppRating = d.readInt();
            rating = d.readInt();
            maxRating = d.readInt();
            nMt = d.readInt();
            nMtWin = d.readInt();
            nTr = d.readInt();
            nTr1 = d.readInt();
            nTr2 = d.readInt();
            nTr3 = d.readInt();
            ladderPos = d.readInt();
        }
    }

    /**
     * Runs on the AsyncTask pool; getAvatar creates a fresh task for each download.
     */
    private class DownloadCustomAvatarTask extends AsyncTask<AvatarSize, Void, Bitmap> {

        AvatarSize size;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread; asks the server for this player's info so statistics can
            // arrive while the background step waits.
            if (statistics == null) {
                TCPClientHolder.getTCPClient(tcpConnection).sendFingerPid(Player.this.getPid());
            }
        }

        @Override
        protected Bitmap doInBackground(AvatarSize... avatarSizes) {
            size = avatarSizes[0];
            // Polls ten times at 500 ms, about five seconds in all, for the statistics.
            int timeout = 10;//wait for player info, if not yet comes
            while (timeout-- > 0) {
                try {
                    if (statistics == null) {
                        Thread.sleep(500);
                    } else {
                        break;
                    }
                } catch (InterruptedException e) {
                    return null;
                }
            }
            // Without statistics there is no user id, so the task gives up with null.
            if (statistics == null) {
                return null;
            }
            // Size code 1 is sent for MEDIUM and 2 for anything else.
            String url = "http://www.avatarhost.example/cgi-bin/get_avatar.plx?size=" +
                    (size == AvatarSize.MEDIUM ? 1 : 2) +
                    "&uid=" + statistics.userId;
            Log.v("Downloading custom avatar from " + url);
            return SharedHTTPClient.downloadBitmap(url);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A null result leaves avatars unchanged, but the task reference is still cleared so a
            // later MEDIUM request can retry.
            if (result != null) {
                setAvatar(size, result);
            }
            currentDownloadTask = null;
        }
    }

    public interface OnAvatarChangedListener {
        void onNewAvatarDownloaded();
    }

    public enum AvatarSize {
        SMALL(0),
        MEDIUM(1),
        BIG(2);

        /**
         * Index into avatarBitmaps.
         */
        private int value;

        AvatarSize(int value) {
            this.value = value;
        }

        /**
         * Linear search; returns null for a value with no size.
         */
        public static AvatarSize fromInt(int val) {
            for (int i = 0; i < values().length; i++) {
                AvatarSize pt = values()[i];
                if (pt.value == val)
                    return pt;
            }
            return null;
        }
    }
}
