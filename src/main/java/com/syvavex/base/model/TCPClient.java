/*
 * Keeps one TCP connection to a game server and turns server packets into calls on DataProvider. A
 * SocketThread owns the socket and runs its own Looper. The main thread drives it by posting READ,
 * WRITE, PING, QUIT and STOP messages to its loopHandler. The send methods serialize requests with
 * DataOutputStream into byte arrays that the socket thread frames and writes. readPacket splits
 * incoming bytes into frames and posts each one back to the main thread, where a switch hands it
 * to the matching onReceive handler. PingTimer and ReadTimer start in onConnectionReady and drive
 * pings, reads, idle detection and reconnection, and an idle disconnect is scheduled five minutes
 * after the current activity disappears.
 */
package com.syvavex.base.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.game.model.NotificationService;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.listeners.OnServerIssuesListener;
import com.syvavex.base.listeners.TCPClientActionProvider;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.utils.UIUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.SafeProgressDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TCPClient implements BaseActivity.OnCurrentActivityChangedListener {

    /**
     * Lookup table of uppercase hex digits, indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Turns each byte into two hex characters, high nibble first, so the result is twice the input
     * length; for example the byte -89 (0xA7) becomes "A7", and an empty array gives an empty
     * string.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF maps signed bytes into 0..255 so the unsigned shift below sees no
            // sign bits; -89 becomes 167, whose high nibble 10 gives 'A' and low nibble 7 gives
            // '7'.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Logs a frame as hex only when logging is enabled, so the conversion cost is skipped
     * otherwise; income only picks the received or sent label.
     */
    private void printData(boolean income, byte[] b) {
        if (Log.LOG_ENABLED) {
            if (income) {
                Log.v("packet recieved: " + bytesToHex(b));
            } else {
                Log.v("packet sent: " + bytesToHex(b));
            }
        }
    }

    /**
     * Times of the three most recent socket failures that led to a reconnect, oldest first. The
     * array starts as zeros, which count as long ago, so the first failures always allow a
     * reconnect.
     */
    private long[] shutdowns = new long[3];
    /**
     * Five minutes; onActivityDidDisappear waits this long before disconnectRunnable runs.
     */
    private static final int IDLE_TIMEOUT_MS = 300000;

    /**
     * Slides the window one place: the oldest time is dropped and now becomes the newest, so the
     * array always holds the last three recorded failures.
     */
    private void addShutdown() {
        long now = System.currentTimeMillis();
        shutdowns[0] = shutdowns[1];
        shutdowns[1] = shutdowns[2];
        shutdowns[2] = now;
    }

    /**
     * Returns true only when all three recorded failures happened within the last 30 s; any entry
     * older than that, including an initial zero, allows a reconnect. Example: failures at now-5
     * s, now-12 s and now-40 s give false, because the 40 s entry exceeds 30000 ms.
     */
    private boolean cannotReconnect() {
        boolean cannot = true;
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            if (now - shutdowns[i] > 30000) {
                cannot = false;
                break;
            }
        }
        return cannot;
    }

    /**
     * Client id passed into every Player built in onReceiveJoin.
     */
    private int id;

    /**
     * Registers for current-activity changes on every construction, so the idle-disconnect timer
     * in onActivityDidAppear and onActivityDidDisappear is live from the start.
     */
    public TCPClient(int id) {
        this.id = id;
        BaseActivity.addOnCurrentActivityChangedListener(this);
    }

    public int getId() {
        return id;
    }

    /**
     * Static, so the list is shared by all TCPClient instances: a listener registered through one
     * client is notified by failures of any client.
     */
    private static List<OnServerIssuesListener> onServerIssuesListeners = new ArrayList<OnServerIssuesListener>();

    public void registerOnErrorListener(OnServerIssuesListener listener) {
        onServerIssuesListeners.add(listener);
    }

    public void unregisterOnErrorListener(OnServerIssuesListener listener) {
        onServerIssuesListeners.remove(listener);
    }

    /**
     * Calls onErrorOccurred on each listener in registration order; used when a reconnect fails
     * and for login error 0/5.
     */
    private void serverErrorOccurred() {
        if (onServerIssuesListeners != null) {
            for (OnServerIssuesListener onServerIssuesListener : onServerIssuesListeners) {
                onServerIssuesListener.onErrorOccurred();
            }
        }
    }

    /**
     * Calls onConnectionLost on each listener; the give-up paths call it after the connection has
     * been torn down.
     */
    private void serverConnectionLost() {
        if (onServerIssuesListeners != null) {
            for (OnServerIssuesListener onServerIssuesListener : onServerIssuesListeners) {
                onServerIssuesListener.onConnectionLost();
            }
        }
    }

    /**
     * The value field, not the ordinal, is written as the service type byte by sendService.
     */
    public static enum ServiceType {
        EMAIL(1), R_TIMO(2), R_WAIT(3), PM_WAIT(4), AVATAR(5), ALERT(6), AVATAR_IMG(7);
        public final int value;

        private ServiceType(int value) {
            this.value = value;
        }
    }

    /**
     * value is written by sendJoinTable with writeByte, which keeps the low 8 bits, so LEAVE (-2)
     * goes out as the byte 0xFE.
     */
    public static enum JoinMode {
        LEAVE_S(-3), LEAVE(-2), PLAY(0), WATCH(1), INVITED(2), WPLAY(3), RE_PLAY(4);
        public final int value;

        private JoinMode(int value) {
            this.value = value;
        }
    }

    /**
     * value is the command byte of CP_PLAY packets; the numbering jumps from 29 to 50 for SKIP, so
     * code must use value and never the ordinal. GET_DICE may only be sent through sendDice.
     */
    public static enum PlayCommand {
        OK(0), RESIGN(1), DRAW(2), TAKEBACK(3), STALEMATE(4), REPEAT(5), WIN(6), RESIGN_CUR(7),
        RESIGN_DBL(8), START(9), DRAW_OK(10), TAKEBACK_OK(11), ACTION_REFUSED(12), CHECK_TIME(13),
        LOST(14), ABORT(15), ABORT_OK(16), LEAVE_S(17), RESTART(18), RESTART_OK(19), LEAVE(20),
        REVIEW_ABORT(21), KNOCK(22), CONTINUE(23), GET_DICE(24), TAKEBACK_NOK(25),
        CHECK_TIME_DR(26), RESCUR_OK(27), RESDBL_OK(28), ABORT_PM(29), SKIP(50);
        public final int value;

        private PlayCommand(int value) {
            this.value = value;
        }
    }

    /**
     * First byte after CP_LAG in sendLagMode; PingTimer sends LAG_REQ when the server has been
     * quiet for a while.
     */
    public static enum LagMode {
        LAG_REQ(1), LAG_RES(2);
        public final int value;

        private LagMode(int value) {
            this.value = value;
        }
    }

    /**
     * Mode byte of sendTableOp packets; values start at 7, so the ordinal is not the wire value.
     */
    public static enum TableOpMode {
        BAR(7), ABORT_R(8), WIN_R(9), ABORT_PM(10), WIN_PM(11);
        public final int value;

        private TableOpMode(int value) {
            this.value = value;
        }
    }

    /**
     * Private messages sent with a positive receiver pid. The received chat packet has a sender
     * but no receiver field, so onReceiveMessage matches the server's echo of our own text against
     * this queue to recover the receiver.
     */
    private LinkedList<OutgoingMessage> outgoingMessages = new LinkedList<OutgoingMessage>();
    /**
     * Static handler bound to the main Looper; timers, dialogs, reconnect logic and all packet
     * handlers run through it on the UI thread.
     */
    private static Handler mainLoopHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted IDLE_TIMEOUT_MS after the activity disappears. While the current player is playing at
     * their table with a game in progress, it re-posts itself every 30 s instead of disconnecting,
     * so the disconnect waits until the game ends or an activity reappears and cancels it.
     */
    private Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (dataProvider != null) {
                BaseTable table = dataProvider.getMyTable();
                Player me = dataProvider.getCurrentPlayer();
                if (table != null && me != null && me.isPlaying(table) && table.getGameState().isGameInProgress()) {
                    mainLoopHandler.postDelayed(disconnectRunnable, 30000);
                    return;
                }
            }
            Log.i("Application was in background for 300 seconds, disconnecting tcp...");
            // disconnect queues CP_QUIT; after writing it, the socket thread posts
            // shutdownConnection back to the main thread.
            disconnect();
        }

    };

    /**
     * Immutable record of one private message waiting for its echo; text is compared
     * case-insensitively on receipt.
     */
    private static class OutgoingMessage {
        public final int senderPid;
        public final int receiverPid;
        public final String text;

        public OutgoingMessage(int senderPid, int receiverPid, String text) {
            super();
            this.senderPid = senderPid;
            this.receiverPid = receiverPid;
            this.text = text;
        }

    }

    /**
     * usr and session are written by sendLogin and are both required by connect, which refuses to
     * start when either is empty.
     */
    private String usr;
    private String session;
    /**
     * Default address used by SocketThread when no tournament is set; changes take effect only at
     * the next connect, and logout clears them.
     */
    private String sessionHost;
    private int sessionPort;
    /**
     * DataProvider holds the model state and gets a narrow callback interface instead of this
     * whole class; each callback only forwards to the method of the same name here, so packets it
     * sends go through the same socket thread.
     */
    private DataProvider dataProvider = new DataProvider(this, new TCPClientActionProvider() {

        @Override
        public void sendAlive(byte aliveValue) {
            TCPClient.this.sendAlive(aliveValue);
        }

        @Override
        public void sendInvite(int destPid, int tid, InviteType type) {
            TCPClient.this.sendInvite(destPid, tid, type);
        }

        @Override
        public void sendLagMode(LagMode mode, int pid, int pid2, long time) {
            TCPClient.this.sendLagMode(mode, pid, pid2, time);
        }

        @Override
        public void sendJoinTable(int tid, JoinMode mode) {
            TCPClient.this.sendJoinTable(tid, mode);
        }

    });

    /**
     * Set on the socket thread whenever a frame is read and reset by connect; PingTimer subtracts
     * it from the current time to measure server silence.
     */
    private long lastReceivedPacketTimestamp;
    /**
     * Time of the last LAG_REQ sent by PingTimer, used to keep lag requests at least
     * MAX_LAG_FREQUENCY apart.
     */
    private long lastLagCheckTimestamp;

    /**
     * Static period of PingTimer, shared by all clients; every reschedule reads it again, so
     * setPingInterval also affects timers that are already running, from their next tick.
     */
    private static long pingInterval = 12000;
    /**
     * Watchdog created by onReceiveTimeout; its task runs on the Timer's own thread, not on the
     * main thread.
     */
    private Timer serverTimeoutTimer;

    public void setUser(String usr) throws IllegalStateException {
        this.usr = usr;
    }

    public void setSession(String session) throws IllegalStateException {
        this.session = session;
    }

    /**
     * Stores only the address; an open socket keeps its old host until the next connect.
     */
    public void setHost(String host, int port) throws IllegalStateException {
        sessionHost = host;
        sessionPort = port;
    }

    public DataProvider getDataProvider() {
        return dataProvider;
    }

    private Socket socket;
    private SocketThread socketThread;
    /**
     * Returns the thread only while it is running. Once run returns (a failed connect or a quit
     * Looper) it yields null, so the timers stop posting to a handler whose Looper is gone.
     */
    private SocketThread getSocketThread() {
        return (socketThread != null && socketThread.isAlive() ? socketThread : null);
    }

    private PingTimer pingTimer;
    private ReadTimer readTimer;

    /**
     * True from connect until shutdownConnection or a failed socket connect clears the field; it
     * does not mean the socket has finished connecting, which getSocketThread and loopHandler
     * show.
     */
    public boolean isConnected() {
        return socketThread != null;
    }

    /**
     * Checks credentials and starts a new SocketThread. The socket connect itself happens on that
     * thread, so network failures are not thrown from here but reported later through
     * serverConnectionLost. An existing thread is not stopped; reconnect and forceReconnect call
     * shutdownConnection first.
     */
    public void connect() throws IllegalStateException, UnknownHostException, IOException {
        if (TextUtils.isEmpty(usr)) {
            throw new IllegalStateException("User must be set before connecting tcp client");
        }
        if (TextUtils.isEmpty(session)) {
            throw new IllegalStateException("Session must be set before connecting tcp client");
        }
        Log.d("Starting tcp client");
        // Gives the new connection a fresh idle window; a stale time from the last connection
        // could make the first PingTimer tick treat the link as dead at once.
        lastReceivedPacketTimestamp = System.currentTimeMillis();
        socketThread = new SocketThread();
        socketThread.start();
    }

    /**
     * Storing the tournament makes SocketThread connect to the tournament room's host and port,
     * and forceReconnect swaps the socket immediately.
     */
    public void connectToTournament(Tournament tournament) {
        dataProvider.setTournament(tournament);
        forceReconnect();
    }

    /**
     * With the tournament cleared, the next socket goes to sessionHost and sessionPort again.
     */
    public void leaveTournamentRoom() {
        dataProvider.setTournament(null);
        forceReconnect();
    }

    /**
     * Closes the socket directly, without sending a quit packet, after clearing the address and
     * tournament, so a later session must call setHost again before connecting.
     */
    public void logout() {
        sessionHost = null;
        sessionPort = 0;
        dataProvider.setTournament(null);

        shutdownConnection();
    }

    /**
     * Runs on the main thread once the socket thread has its handler. Locale (when the application
     * asks for it), login and identification are queued in that order, and the socket thread
     * handles messages in order, so the server gets login before identification. The timers start
     * only here, so reads and pings always have a handler to target.
     */
    public void onConnectionReady() {
        if (BaseApplication.getInstance().isNeedSendLocaleToServer()) {
            sendLocale();
        }
        sendLogin();
        sendIdentification();

        pingTimer = new PingTimer();
        pingTimer.start(mainLoopHandler);

        readTimer = new ReadTimer();
        readTimer.start(mainLoopHandler);
    }

    /**
     * Unlike logout this goes through the server: QUIT is queued and the socket thread then posts
     * shutdownConnection, while the model is reset at once.
     */
    public void disconnect() {
        sendQuit();
        dataProvider.resetState();
    }

    /**
     * The pending delayed dice request, if any; sendDice cancels it so only the latest request is
     * sent.
     */
    private SendDiceRunnable delayedDice;

    /**
     * Calls sendDice with a zero delay so the packet goes out directly instead of being scheduled
     * again.
     */
    private class SendDiceRunnable implements Runnable {

        private int pid;
        private int tid;

        @Override
        public void run() {
            sendDice(pid, tid, 0);
        }

    }

    /**
     * Every 500 ms asks the socket thread to drain whatever input is available. readPacket returns
     * as soon as nothing is waiting, so the socket thread stays free between ticks to handle
     * writes and pings.
     */
    private class ReadTimer implements Runnable {
        private static final int INTERVAL_MS = 500;
        private Handler handler;
        private boolean running;

        public void start(Handler handler) {
            running = true;
            this.handler = handler;
            this.handler.postDelayed(this, INTERVAL_MS);
        }

        /**
         * stop can be called more than once; the running flag makes the later calls do nothing.
         */
        public void stop() {
            if (running) {
                running = false;
                this.handler.removeCallbacks(this);
                this.handler = null;
            }
        }

        @Override
        public void run() {
            try {
                // Between the thread starting and Looper.prepare, loopHandler is still null, so
                // early ticks send nothing and simply wait for the next one.
                if (getSocketThread() != null && socketThread.loopHandler != null) {
                    Message.obtain(socketThread.loopHandler, SocketThread.READ).sendToTarget();
                }
            } catch (Exception e) {
                if (Log.LOG_ENABLED) {
                    Log.e("Skipping read loop run");
                    e.printStackTrace();
                }
            }
            // Reschedules only while running; stop clears the flag and removes the pending
            // callback, so a tick in progress at that moment does not post again.
            if (running) {
                this.handler.postDelayed(this, INTERVAL_MS);
            }
        }
    }

    /**
     * Each tick queues a CP_PING and measures silence since the last received frame. Over 15 s it
     * sends a lag request at most every 5 s; over 30 s it treats the link as dead. Example with
     * the default 12000 ms period: last frame 32 s ago and last reconnect 3 minutes ago gives
     * onConnectionError, which reconnects; if the last reconnect was under 2 minutes ago it gives
     * up instead, shutting down and reporting a broken connection.
     */
    private class PingTimer implements Runnable {
        private static final int DELAY_BEFORE_CONNECTION_CHECK = 15000;
        private static final int MAX_TIME_IDLE = 30000;
        private static final int MAX_LAG_FREQUENCY = 5000;

        private Handler handler;
        private boolean running;

        public void start(Handler handler) {
            running = true;
            this.handler = handler;
            this.handler.postDelayed(this, pingInterval);
        }

        public void stop() {
            if (running) {
                running = false;
                this.handler.removeCallbacks(this);
                this.handler = null;
            }
        }

        @Override
        public void run() {
            try {
                if (getSocketThread() != null && socketThread.loopHandler != null) {
                    // The ping is queued before the idle check, so it is sent even on the tick
                    // that decides to reconnect.
                    Message.obtain(socketThread.loopHandler, SocketThread.PING, getPingBytes()).sendToTarget();
                    long now = System.currentTimeMillis();
                    long idleTime = now - lastReceivedPacketTimestamp;
                    if (idleTime > DELAY_BEFORE_CONNECTION_CHECK) {
                        if (idleTime > MAX_TIME_IDLE) {
                            // Allows at most one automatic reconnect per 120 s;
                            // lastReconnectionAttempt starts at 0, so the first one always
                            // qualifies.
                            if (now - lastReconnectionAttempt > 120000) {
                                onConnectionError(new Exception("No incoming messages for " + idleTime + "ms"));
                            } else {
                                TCPClient.this.shutdownConnection();
                                Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error),
                                        BaseApplication.getInstance().getString(R.string.broken_connection));
                                TCPClient.this.hideNotification();
                                TCPClient.this.serverConnectionLost();
                            }
                        } else {
                            Log.d(Long.toString(idleTime) + "ms since last packet recieved, sending lag");
                            if (now - lastLagCheckTimestamp > MAX_LAG_FREQUENCY) {
                                lastLagCheckTimestamp = System.currentTimeMillis();
                                // If there is no current player yet, the resulting exception is
                                // caught below and only logged, and the tick still reschedules.
                                TCPClient.this.sendLagMode(LagMode.LAG_REQ, dataProvider.getCurrentPlayer().getPid(), -1, 0);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (Log.LOG_ENABLED) {
                    Log.e("Skipping ping loop run");
                    e.printStackTrace();
                }
            }
            if (running) {
                this.handler.postDelayed(this, pingInterval);
            }
        }

        /**
         * A single CP_PING byte; writePacket adds the reserved byte and, if configured, the
         * length.
         */
        private byte[] getPingBytes() throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(Codes.CP_PING);
            byte[] buf = buffer.toByteArray();
            out.close();
            return buf;
        }
    }

    /**
     * Non-null only while the dialog is shown; dismissal or a user cancel sets it back to null.
     */
    private ProgressDialog connectionProblemsDialog;

    // Lets the user cancel the connection problems dialog
    // if nothing connects within 30 seconds,
    // so the dialog cannot lock the ui forever.
    private Runnable allowConnectionProblemsCancel = new Runnable() {

        @Override
        public void run() {
            if (connectionProblemsDialog != null) {
                connectionProblemsDialog.setCancelable(true);
                // Clears the reference on cancel so hideConnectionProblemsDialog does not try to
                // dismiss a dialog the user already closed.
                connectionProblemsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        connectionProblemsDialog = null;
                    }
                });
            }
        }
    };

    /**
     * Time of the last reconnect call, compared by PingTimer against a 120 s window.
     */
    private long lastReconnectionAttempt;

    /**
     * Dismisses any earlier dialog first, so at most one is tracked. Nothing is shown when there
     * is no current activity. The dialog starts non-cancelable and becomes cancelable after 30 s.
     */
    private void showConnectionProblemsDialog() {
        hideConnectionProblemsDialog();
        BaseActivity activity = BaseActivity.getCurrentActivity();
        if (activity != null) {
            connectionProblemsDialog = SafeProgressDialog.show(activity,
                    BaseApplication.getInstance().getString(R.string.error), BaseApplication.getInstance().getString(R.string.lost_connection), true, false);
            mainLoopHandler.postDelayed(allowConnectionProblemsCancel, 30000);
        }
    }

    private void hideConnectionProblemsDialog() {
        // Removes the pending cancel-enabler first; otherwise a task scheduled for an older dialog
        // could make a newly shown one cancelable early.
        mainLoopHandler.removeCallbacks(allowConnectionProblemsCancel);
        if (connectionProblemsDialog != null) {
            try {
                connectionProblemsDialog.dismiss();
            } catch (Exception e) {
                Log.e("Connection problems dialog was mistakingly dismissed before.");
                connectionProblemsDialog = null;
            } finally {
                // Clears the field whether dismiss succeeded or threw, so the next show starts
                // from a clean state.
                connectionProblemsDialog = null;
            }
        }
    }

    /**
     * Order matters: the model is reset, then the timers are stopped so nothing new is posted,
     * then STOP is queued so the socket thread quits its Looper, and the socket is closed. If
     * socketThread or its handler is already null, the exception is caught and the fields after
     * that point keep their values.
     */
    private void shutdownConnection() {
        Log.d("Shutting down tcp client");
        dataProvider.resetState();
        try {
            if (pingTimer != null) {
                pingTimer.stop();
            }
            if (readTimer != null) {
                readTimer.stop();
            }
            pingTimer = null;
            readTimer = null;
            Message.obtain(socketThread.loopHandler, SocketThread.STOP).sendToTarget();
            // Closing the socket also makes a read blocked on the socket thread fail with an
            // exception instead of waiting out the 20 s timeout.
            socket.close();
            socketThread = null;
            socket = null;
        } catch (Exception e) {
            if (Log.LOG_ENABLED) {
                Log.e("Cannot shutdown connection");
                e.printStackTrace();
            }
        }
    }

    /**
     * Test hook that runs the same reconnect path a long server silence would take.
     */
    public void testConnectionError() {
        onConnectionError(new Exception("test"));
    }

    /**
     * Test hook that runs the give-up path directly, with no reconnect attempt.
     */
    public void testConnectionFailure() {
        shutdownConnection();
        TCPClient.this.serverConnectionLost();
        Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error),
                BaseApplication.getInstance().getString(R.string.lost_connection));
        TCPClient.this.hideNotification();
    }

    /**
     * Shows the dialog, then reconnects. Only synchronous failures land in the catch, such as
     * connect refusing an empty user or session; a socket that fails to connect is reported later
     * by SocketThread. On such a failure it tears down, notifies both lost and error listeners and
     * posts a broken-connection message.
     */
    private void onConnectionError(Exception e) {
        Log.w("Connection error, attempting reconnect. " + e.getMessage());
        showConnectionProblemsDialog();
        try {
            reconnect();
        } catch (Exception subException) {
            if (Log.LOG_ENABLED) {
                Log.e("Cannot reconnect!");
                subException.printStackTrace();
            }
            hideConnectionProblemsDialog();

            TCPClient.this.shutdownConnection();
            TCPClient.this.serverConnectionLost();
            Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error),
                    BaseApplication.getInstance().getString(R.string.broken_connection));
            TCPClient.this.hideNotification();
            TCPClient.this.serverErrorOccurred();
        }
    }

    /**
     * If the current player sits at a table, that table's game state is reset and the user is sent
     * to MainHallActivity. CLEAR_TOP with SINGLE_TOP reuses an existing main hall and finishes the
     * activities above it. For a table being watched, the notification service is stopped as well.
     * Then the socket is replaced.
     */
    public void reconnect() throws IllegalStateException, UnknownHostException, IOException {
        Player me = dataProvider.getCurrentPlayer();
        if (me != null) {
            BaseTable table = me.getTable();
            if (table != null) {
                if (table.getGameState().imWatching()) {
                    hideNotification();
                }
                table.resetGameState();

                Intent backToMain = new Intent(BaseActivity.getCurrentActivity(), MainHallActivity.class);
                backToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                BaseActivity.getCurrentActivity().startActivity(backToMain);
            }
        }
        // Recorded before the new connection starts, so PingTimer's 120 s throttle counts from
        // this attempt.
        lastReconnectionAttempt = System.currentTimeMillis();
        shutdownConnection();
        connect();
    }

    /**
     * Used when the target host changes; failures are only logged, with no dialog or listener
     * notification.
     */
    private void forceReconnect() {
        try {
            shutdownConnection();
            connect();
        } catch (Exception e) {
            if (Log.LOG_ENABLED) {
                Log.e("Force reconnect failed!");
                e.printStackTrace();
            }
        }
    }

    /**
     * The language sent is the R.string.locale resource; the device locale read here only feeds
     * the log line. Like every send method here, any exception, such as a null socketThread, is
     * caught and dropped silently.
     */
    private void sendLocale() {
        try {
            Context context = BaseApplication.getInstance();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(Codes.CP_SET_LANGUAGE);
            Locale locale = context.getResources().getConfiguration().locale;
            String language = context.getString(R.string.locale);
            out.writeUTF(language);
            Log.d("Sending locale: " + locale.getLanguage());
            // DataOutputStream writes straight through to the ByteArrayOutputStream, so taking the
            // bytes before close loses nothing.
            Message.obtain(socketThread.loopHandler, SocketThread.WRITE, buffer.toByteArray()).sendToTarget();
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Layout: CP_LOGIN, a zero byte, then usr and session, each as modified UTF-8 with a 2-byte
     * length prefix from writeUTF.
     */
    private void sendLogin() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(Codes.CP_LOGIN);
            out.writeByte(0);
            out.writeUTF(this.usr);
            out.writeUTF(this.session);
            Log.d("Sending login: " + this.usr);
            Message.obtain(socketThread.loopHandler, SocketThread.WRITE, buffer.toByteArray()).sendToTarget();
            out.close();
        } catch (Exception e) {
        }
    }

    private void sendIdentification() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Payload after the type byte is a zero byte and the string "android " followed by the
            // package versionName.
            out.writeByte(0x12); // client ident type
            out.writeByte(0);
            Context context = BaseApplication.getInstance();
            String ver = "android " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            out.writeUTF(ver);
            Message.obtain(socketThread.loopHandler, SocketThread.WRITE, buffer.toByteArray()).sendToTarget();
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Package-private; DataProvider reaches it through its callback. writeShort keeps only the low
     * 16 bits of tid, and the mode is one byte.
     */
    void sendJoinTable(int tid, JoinMode jmode) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(Codes.CP_TABLE_JOIN);
            out.writeShort(tid);
            out.writeByte(jmode.value);
            Message.obtain(socketThread.loopHandler, SocketThread.WRITE, buffer.toByteArray()).sendToTarget();
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * A positive delay schedules the request on the main thread, and any earlier pending request
     * is cancelled first, so rapid calls collapse into the last one. Example: sendDice(p, t, 500)
     * and then sendDice(p, t, 0) 100 ms later removes the delayed request and sends once,
     * immediately. A zero or negative delay sends at once.
     */
    public void sendDice(int pid, int tid, int delayToSend) {
        if (delayedDice != null) {
            mainLoopHandler.removeCallbacks(delayedDice);
        }
        if (delayToSend > 0) {
            delayedDice = new SendDiceRunnable();
            delayedDice.pid = pid;
            delayedDice.tid = tid;
            mainLoopHandler.postDelayed(delayedDice, delayToSend);
        } else {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                out.writeByte(Codes.CP_PLAY);
                out.writeByte(TCPClient.PlayCommand.GET_DICE.value);
                out.writeShort(pid);
                out.writeShort(tid);
                Message.obtain(socketThread.loopHandler, SocketThread.WRITE, buffer.toByteArray()).sendToTarget();
                out.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * The length prefix is one byte holding the byte count of text in the platform default
     * charset, the same encoding used for the payload; a null text throws inside the try and
     * nothing is sent.
     */
    public void sendCommand(int pid, int tid, int comId, String text) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(Codes.CP_GM_COMMAND);
            out.writeShort(pid);
            out.writeShort(tid);
            out.writeShort(comId);
            out.writeByte(text.getBytes().length);
            out.write(text.getBytes());
            Message.obtain(socketThread.loopHandler, SocketThread.WRITE, buffer.toByteArray()).sendToTarget();
            out.close();
        } catch (Exception e) {

        }
    }

    /**
     * GET_DICE is rejected before the try block, so the RuntimeException reaches the caller; dice
     * requests must go through sendDice and its cancelling of pending requests.
     */
    public void sendPlay(PlayCommand comId, int pid, int tid) {
        if (comId == PlayCommand.GET_DICE) {
            throw new RuntimeException("Use sendDice method to send GET_DICE command.");
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(Codes.CP_PLAY);
            out.writeByte(comId.value);
            out.writeShort(pid);
            out.writeShort(tid);
            Message.obtain(socketThread.loopHandler, SocketThread.WRITE, buffer.toByteArray()).sendToTarget();
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Asks for the progress of table tid; the reply arrives as SP_GAME_PROGRESS.
     */
    public void sendGetGameProgress(int tid) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(Codes.CP_GET_PROGRESS);
            out.writeShort(tid);
            Message.obtain(socketThread.loopHandler, SocketThread.WRITE, buffer.toByteArray()).sendToTarget();
            out.close();
        } catch (Exception e) {
        }

    }

    /**
     * Posted as QUIT rather than WRITE, which makes the socket thread schedule shutdownConnection
     * after writing the byte.
     */
    void sendQuit() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(Codes.CP_QUIT);
            Message.obtain(socketThread.loopHandler, SocketThread.QUIT, buffer.toByteArray()).sendToTarget();
            out.close();
        } catch (Exception e) {
        }
    }

    void sendAlive(byte aliveValue) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(Codes.CP_ALIVE);
            out.writeByte(aliveValue);
            Message.obtain(socketThread.loopHandler, SocketThread.WRITE, buffer.toByteArray()).sendToTarget();
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Two layouts, chosen by isExtendedMoveCommand, both starting with CP_MOVE, a 2-byte tid and a
     * 4-byte time. The compact form writes the move's char count as one byte followed by the
     * decoder's encoding. The extended form writes the move with writeUTF. onReceiveMove checks
     * the same flag, so both sides must agree.
     */
    public void sendMove(String move, int tid, int time) {
        try {
            Log.d("Sending move to server: " + move + ", tid = " + tid + ", time = " + time);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            if (!BaseApplication.getInstance().isExtendedMoveCommand()) {
                out.writeByte(Codes.CP_MOVE);
                out.writeShort(tid);
                out.writeInt(time);
                out.writeByte(move.length());
                out.write(dataProvider.getDecoder().encode(move));
            } else {
                out.writeByte(Codes.CP_MOVE);
                out.writeShort(tid);
                out.writeInt(time);
                out.writeUTF(move);
            }
            Message.obtain(socketThread.loopHandler, SocketThread.WRITE, buffer.toByteArray()).sendToTarget();
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * After the tid, TableOptions writes its own fields in whatever layout its subclass defines.
     */
    public void sendTable(int tid, TableOptions opt) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(Codes.CP_TABLE_SERVE);
            out.writeShort(tid);
            opt.writeToStream(out);
            Message.obtain(socketThread.loopHandler, SocketThread.WRITE, buffer.toByteArray()).sendToTarget();
            out.close();
            Log.d("TCPClient.sendTable; tid = " + tid);
        } catch (Exception e) {
        }
    }

    /**
     * Field order is mode, tid, pid; sendService likewise puts tid before pid, while sendPlay puts
     * pid first.
     */
    public void sendTableOp(int pid, int tid, TableOpMode mode) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(Codes.CP_TABLE_OP); // packet - table opt
            out.writeByte(mode.value);
            out.writeShort(tid);
            out.writeShort(pid);
            Message.obtain(socketThread.loopHandler, SocketThread.WRITE, buffer.toByteArray()).sendToTarget();
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Requests country information for pid; the answer arrives as SP_FINGER and is handled by
     * onReceiveFinger.
     */
    public void sendFingerPid(int pid) {
        try {

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(Codes.CP_FINGER);
            out.writeShort(pid);
            Message.obtain(socketThread.loopHandler, SocketThread.WRITE, buffer.toByteArray()).sendToTarget();
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * PingTimer passes -1 as pid2, which writeShort sends as 0xFFFF; time goes out as 8 bytes.
     * This is the only sender that logs its failures.
     */
    public void sendLagMode(LagMode mode, int pid, int pid2, long time) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(Codes.CP_LAG); // lag packet id
            out.writeByte(mode.value);
            out.writeShort(pid);
            out.writeShort(pid2);
            out.writeLong(time);
            Message.obtain(socketThread.loopHandler, SocketThread.WRITE, buffer.toByteArray()).sendToTarget();
            out.close();
        } catch (Exception e) {
            Log.e("Cannot send lag");
        }
    }

    /**
     * A positive pid marks a private message and is queued before the send is attempted, so the
     * echo can be matched; the queue entry stays even if the send fails. getCurrentPlayer is
     * called outside the try, so a missing player throws to the caller.
     */
    public void sendMessage(int tid, String message, int pid) {
        if (pid > 0) {
            outgoingMessages.add(new OutgoingMessage(dataProvider.getCurrentPlayer().getPid(), pid, message));
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(Codes.CP_MESSAGE); // message packet id
            out.writeShort(pid);
            out.writeShort(tid);
            out.writeUTF(message);
            Message.obtain(socketThread.loopHandler, SocketThread.WRITE, buffer.toByteArray()).sendToTarget();
            out.close();
        } catch (Exception e) {
        }
    }

    public void sendInvite(int destPid, int tid, InviteType type) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(Codes.CP_INVITE); // invite packet id
            out.writeByte(type.value);
            out.writeShort(destPid);
            out.writeShort(tid);
            Message.obtain(socketThread.loopHandler, SocketThread.WRITE, buffer.toByteArray()).sendToTarget();
            out.close();
        } catch (Exception e) {
        }
    }

    public void sendService(ServiceType type, int pid, int tid) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(Codes.CP_SERVICE); // service packet id
            out.writeByte(type.value);
            out.writeShort(tid);
            out.writeShort(pid);
            Message.obtain(socketThread.loopHandler, SocketThread.WRITE, buffer.toByteArray()).sendToTarget();
            out.close();
        } catch (Exception e) {
        }
    }

    // packet reciever functions

    private void onReceiveProtocolVersion(DataInputStream in) throws IOException {
        // The payload is not read; the packet is only logged.
        Log.d("Protocol version message recieved");
    }

    /**
     * Receiving our pid and rcLeft means login went through, so the connection-problems dialog is
     * dismissed, which also cancels its pending cancel-enabler.
     */
    private void onReceiveYouAre(DataInputStream in) throws IOException {
        int pid = in.readUnsignedShort();
        int rcLeft = in.readInt();
        HTTPClient.getInstance().setBalanceDidChange(false);
        dataProvider.setIAm(pid, rcLeft);
        // to cancel allowed cancelation
        hideConnectionProblemsDialog();
    }

    /**
     * For connection error test purposes
     */
    public void emulateError(int category, int number) {
        // Builds a two-byte category and number payload (write keeps the low 8 bits) and feeds it
        // to onReceiveError on the calling thread, wrapping any exception in a RuntimeException.
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.write(category);
            out.write(number);
            byte[] bytes = buffer.toByteArray();
            onReceiveError(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps the category and number bytes to string resources; pairs without a case leave message
     * null and post nothing, while 0/0 and 3/13 are silent on purpose. Some codes also act: 0/1
     * closes the global progress dialog, 0/5 ends the connection, 1/8 reconnects, any nonzero
     * category-1 number reports a join error, and 7/1 to 7/4 close the progress dialog.
     */
    private void onReceiveError(DataInputStream in) throws IOException {
        String message = null;
        String logMessage = null;

        int category = in.readUnsignedByte();
        int number = in.readUnsignedByte();
        Log.d("TCPClient.onReceiveError; category = " + category + " ; number = " + number);
        switch (category) {
            case 0:
                switch (number) {
                    case 0:
                        break;
                    case 2:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_TWICE);
                        break;
                    case 3:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_BADPASS);
                        break;
                    case 4:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_EXIST);
                        break;
                    case 5:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_NONEXIST);
                        // This login error ends the session without a reconnect: dialog hidden,
                        // connection shut, notification stopped, error listeners called.
                        hideConnectionProblemsDialog();
                        shutdownConnection();
                        hideNotification();
                        serverErrorOccurred();
                        break;
                    case 6:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_BANNED);
                        break;
                    case 7:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_SERVER_FULL);
                        break;
                    case 8:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_PLEASE);
                        break;
                    case 9:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_SERVER_DOWN);
                        break;
                    case 10:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_SERVER_SHUTDOWN_PROGRESS);
                        break;
                    case 11:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_MONEY);
                        break;
                    case 12:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_WRONG_PROTOCOL);
                        break;
                    case 13:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_ENTER_ROOM);
                        break;
                    case 14:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_RESERVED2);
                        break;
                    case 15:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_NOT_PASSED);
                        break;
                    case 16:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_CHECKING);
                        break;
                    case 17:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_CONNECTED);
                        break;
                    case 18:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_HOST_NOTFOUND);
                        break;
                    case 19:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_CHECKING_PASSWORD);
                        break;
                    case 20:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_RECONNECT);
                        break;
                    case 21:
                        message = BaseApplication.getInstance().getString(R.string.LOGIN_RC_FORCE);
                        break;
                    // Placed after the other cases but matched like any other: no message, only
                    // the global progress dialog is closed.
                    case 1:
                        message = null;
                        UIUtils.hideProgressDialog();
                        break;
                }
                break;
            case 4:
                switch (number) {
                    case 0:
                        message = BaseApplication.getInstance().getString(R.string.COMMAND_OK);
                        break;
                    case 1:
                        message = BaseApplication.getInstance().getString(R.string.COMMAND_UNKNOWN);
                        break;
                    case 2:
                        message = BaseApplication.getInstance().getString(R.string.COMMAND_FORMAT);
                        break;
                    case 4:
                        message = BaseApplication.getInstance().getString(R.string.COMMAND_NO_PLAYER);
                        break;
                }
                break;
            case 1:
                switch (number) {
                    case 0:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_OK);
                        break;
                    case 1:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_ALREADY_ON);
                        Log.d("TCPClient.onReceiveError = " + message);
                        break;
                    case 3:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_UNINVITED);
                        break;
                    case 4:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_REOPTION);
                        break;
                    case 5:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_NOT_CREATOR);
                        break;
                    case 6:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_FULL);
                        break;
                    case 7:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_SERVER_FULL);
                        break;
                    case 8:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_NOT_PLAYER);

                        hideConnectionProblemsDialog();
                        // If reconnect throws, the exception leaves onReceiveError before the
                        // message below is posted and is logged by the packet runnable's catch.
                        reconnect();
                        break;
                    case 9:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_NONEXIST);
                        break;
                    case 10:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_NO_INVITEE);
                        break;
                    case 11:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_INVITE_DECL);
                        break;
                    case 12:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_OPPONENT_LEFT);
                        break;
                    case 13:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_ASK_CLOSE);
                        break;
                    case 14:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_WAIT_OPPONENT);
                        break;
                    case 15:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT);
                        break;
                    case 16:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_U_A_INVITED);
                        break;
                    case 17:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_TOO_MANY);
                        break;
                    case 18:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_YOU_LEFT);
                        break;
                    case 19:
                        message = BaseApplication.getInstance().getString(R.string.TABLE_JOINED);
                        break;
                    case 20:
                        // Stored as logMessage, so it is posted below under the title "Message"
                        // rather than the error title.
                        logMessage = BaseApplication.getInstance().getString(R.string.TABLE_BANNED);
                        break;
                }
                // Every nonzero category-1 number reports a join error, including numbers with no
                // case above.
                if (number != 0) {
                    dataProvider.onJoinError();
                }
                break;
            case 3:
                switch (number) {
                    case 0:
                        message = BaseApplication.getInstance().getString(R.string.PLAY_OK);
                        break;
                    case 1:
                        message = BaseApplication.getInstance().getString(R.string.PLAY_NO_START);
                        break;
                    case 2:
                        message = BaseApplication.getInstance().getString(R.string.PLAY_NO_TURN);
                        break;
                    case 3:
                        message = BaseApplication.getInstance().getString(R.string.PLAY_ILLEGAL);
                        break;
                    case 4:
                        message = BaseApplication.getInstance().getString(R.string.PLAY_WAIT_START);
                        break;
                    case 11:
                        message = BaseApplication.getInstance().getString(R.string.PLAY_WAIT_CONFIRM);
                        break;
                    case 12:
                        message = BaseApplication.getInstance().getString(R.string.PLAY_REFUSED);
                        break;
                    case 13:
                        break;
                    case 14:
                        message = BaseApplication.getInstance().getString(R.string.PLAY_RESERVED1);
                        break;
                    case 20:
                        message = BaseApplication.getInstance().getString(R.string.PLAY_REVIEW);
                        break;
                }
                break;
            case 6:
                switch (number) {
                    case 0:
                        message = BaseApplication.getInstance().getString(R.string.NOT_IMPLEMENTED);
                        break;
                    case 1:
                        message = BaseApplication.getInstance().getString(R.string.TOO_MANY_OFFERS);
                        break;
                    case 2:
                        message = BaseApplication.getInstance().getString(R.string.VARI_TO_ALL_FREQUENT);
                        break;
                    case 3:
                        message = BaseApplication.getInstance().getString(R.string.VARI_PLEASE_WAIT);
                        break;
                    case 4:
                        message = BaseApplication.getInstance().getString(R.string.VARI_INCORRECT_TIME);
                        break;
                    case 5:
                        message = BaseApplication.getInstance().getString(R.string.VARI_HELP_NOT_FOUND);
                        break;
                    case 6:
                        message = BaseApplication.getInstance().getString(R.string.VARI_NOT_VIP);
                        break;
                    case 7:
                        message = BaseApplication.getInstance().getString(R.string.VARI_VIPCASH);
                        break;
                    case 8:
                        message = BaseApplication.getInstance().getString(R.string.VARI_SEND_DIRECT);
                        break;
                    case 9:
                        message = BaseApplication.getInstance().getString(R.string.VARI_RC_OPPCONN);
                        break;
                    case 10:
                        message = BaseApplication.getInstance().getString(R.string.VARI_TPM_EXP);
                        break;
                    case 11:
                        message = BaseApplication.getInstance().getString(R.string.VARI_FOR_VIP_ONLY);
                        break;
                    case 12:
                        message = BaseApplication.getInstance().getString(R.string.VARI_1_MINUTE);
                        break;
                }
                break;
            case 7:
                switch (number) {
                    case 0:
                        message = BaseApplication.getInstance().getString(R.string.TOUR_ENTER);
                        break;
                    case 1:
                        message = BaseApplication.getInstance().getString(R.string.TOUR_CANT_START);
                        UIUtils.hideProgressDialog();
                        break;
                    case 2:
                        message = BaseApplication.getInstance().getString(R.string.TOUR_NO_ACCOUNT);
                        UIUtils.hideProgressDialog();
                        break;
                    case 3:
                        message = BaseApplication.getInstance().getString(R.string.TOUR_CANT_WATCH);
                        UIUtils.hideProgressDialog();
                        break;
                    case 4:
                        message = BaseApplication.getInstance().getString(R.string.TOUR_DIF_OPPONENT);
                        UIUtils.hideProgressDialog();
                        break;
                }
                break;
        }

        // Each case sets at most one of message or logMessage, so a single packet posts at most
        // one user message.
        if (message != null) {
            Log.e(String.format("Tcp client error message:\n\tcategory = %d\n\tnumber = %d\n\tdescription = %s", category, number, message));
            Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error), message);
        }

        if (logMessage != null) {
            Log.e(String.format("Tcp client message:\n\tcategory = %d\n\tnumber = %d\n\tdescription = %s", category, number, logMessage));
            Messenger.getInstance().postMessage("Message", logMessage);
        }
    }

    /**
     * Fields must be read in this exact order because the stream carries no field markers; the
     * gender byte is present only when the game id is 9. The Player also gets this client's id.
     */
    private void onReceiveJoin(DataInputStream in) throws IOException {
        int pid = in.readUnsignedShort();
        String nick = in.readUTF();
        int rating = in.readUnsignedShort();
        int status = in.readInt();
        boolean join = in.readBoolean();
        boolean away = in.readBoolean();
        int avatar = in.readUnsignedShort();
        Game game = Game.getInstance();
        Player player = null;
        if (game.getGameId() == 9) {
            byte gender = (byte) in.readUnsignedByte();
            player = new Player(id, pid, nick, rating, status, join, away, avatar, gender);
        } else {
            player = new Player(id, pid, nick, rating, status, join, away, avatar);
        }

        dataProvider.joinPlayer(player);
    }

    /**
     * Reads pid as a signed short followed by a reason byte and hands both to leavePlayer.
     */
    private void onReceiveLeave(DataInputStream in) throws IOException {
        short pid = in.readShort();
        int reason = in.readUnsignedByte();
        dataProvider.leavePlayer(pid, reason);
        Log.d("TCPClient.onReceiveLeave; leavePlayer");
    }

    /**
     * Layout: pid, an avatar size byte, a 2-byte data length, then that many image bytes.
     */
    private void onReceiveAvatar(DataInputStream in) throws IOException {
        short pid = in.readShort();
        int avatarSize = in.readUnsignedByte();
        int size = in.readUnsignedShort();
        byte[] data = new byte[size];
        in.read(data, 0, size);
        dataProvider.updatePlayerAvatar(pid, avatarSize, data);
    }

    /**
     * The concrete TableOptions class comes from BaseApplication and is built through its
     * DataInputStream constructor, which consumes the rest of the packet. Reflection failures are
     * only printed, and opt then stays null and is still passed to joinTable.
     */
    private void onReceiveTableOpt(DataInputStream in) throws IOException {
        short tid = in.readShort();
        TableOptions opt = null;
        // do not forget to add new class to proguard
        Constructor<?> myCtor = null;
        try {
            myCtor = BaseApplication.getInstance().getTableOptionsClass().getConstructor(new Class[] { DataInputStream.class });
            if (myCtor != null) {
                opt = (TableOptions) myCtor.newInstance(new Object[] { in });
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        dataProvider.joinTable(tid, opt);
        Log.d("TCPClient.onReceiveTableOpt; joinTable");
    }

    private void onReceiveTablePlayer(DataInputStream in) throws IOException {
        short tid = in.readShort();
        int seat = in.readUnsignedByte();
        short pid = in.readShort();
        dataProvider.tablePlayerJoined(tid, pid, seat);
    }

    private void onReceiveTableLeave(DataInputStream in) throws IOException {
        short tid = in.readShort();
        int seat = in.readUnsignedByte();
        short pid = in.readShort();
        dataProvider.tablePlayerLeft(tid, pid, seat, false);
    }

    private void onReceiveTableOwn(DataInputStream in) throws IOException {
        short tid = in.readShort();
        int pid = in.readUnsignedShort();
        dataProvider.tableOwnerChanged(tid, pid);
    }

    /**
     * When the sender is us, the first queued outgoing message with the same text, compared
     * case-insensitively, supplies receiverPid and is removed; otherwise receiverPid stays -1.
     * Example: sending "hi" to pid 42 queues it, and the echo "Hi" from our own pid yields
     * receiverPid 42. Identical pending texts are matched in the order they were sent.
     */
    private void onReceiveMessage(DataInputStream in) throws IOException {
        byte type = in.readByte();
        short from = in.readShort();
        short tid = in.readShort();
        String message = in.readUTF();
        String color = in.readUTF();
        Log.d("Message: " + message + " color: " + color + " type: " + type);
        int receiverPid = -1;
        if (dataProvider.getCurrentPlayer() != null && from == dataProvider.getCurrentPlayer().getPid()) {
            OutgoingMessage outMsg = null;
            for (OutgoingMessage mes : outgoingMessages) {
                if (mes.text.equalsIgnoreCase(message)) {
                    outMsg = mes;
                    break;
                }
            }
            if (outMsg != null) {
                receiverPid = outMsg.receiverPid;
                outgoingMessages.remove(outMsg);
            }
        }
        dataProvider.gotChatMessage(type, from, receiverPid, tid, message, color);
    }

    /**
     * Player.Stat reads its own fields from the remaining bytes.
     */
    private void onReceiveStat(DataInputStream in) throws IOException {
        short pid = in.readShort();

        Player.Stat stat = new Player.Stat(in);
        dataProvider.updatePlayerStat(pid, stat);
    }

    private void onReceiveAlive(DataInputStream in) throws IOException {
        byte aliveValue = in.readByte();
        short pid = in.readShort();
        dataProvider.gotAliveMode(pid, aliveValue);
    }

    private void onReceiveInvite(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        short tid = in.readShort();
        dataProvider.gotInvite(tid, InviteType.fromVal(type));
    }

    private void onReceiveWin(DataInputStream in) throws IOException {
        byte action = in.readByte();
        short pid = in.readShort();
        short tid = in.readShort();
        short reason = in.readShort();
        dataProvider.gotWin(tid, pid, action, reason);
    }

    /**
     * The count byte sizes the pid array; pids are 2-byte shorts here, and the tid and reason
     * follow the list.
     */
    private void onReceiveWin2(DataInputStream in) throws IOException {
        byte action = in.readByte();
        byte pidCount = in.readByte();
        final short[] pids = new short[pidCount];
        for (int i = 0; i < pidCount; i++) {
            pids[i] = in.readShort();
        }
        short tid = in.readShort();
        short reason = in.readShort();
        dataProvider.gotWin2(tid, action, pids, reason);
    }

    /**
     * readFully needs exactly len bytes after the header, otherwise it throws EOFException, which
     * the packet runnable treats as a parse failure for SP_GAME.
     */
    private void onReceiveGame(DataInputStream in) throws IOException {
        short pid = in.readShort();
        short tid = in.readShort();
        short action = in.readShort();
        byte len = in.readByte();
        byte[] data = new byte[len];
        in.readFully(data, 0, len);
        dataProvider.gotGame(pid, tid, action, data);
    }

    /**
     * Must match the layout chosen by sendMove. The compact form reads pid, tid, time, a 2-byte
     * size and the raw move bytes. The extended form reads pid and time but discards them, passing
     * only tid and the UTF move.
     */
    private void onReceiveMove(DataInputStream in) throws IOException {
        if (!BaseApplication.getInstance().isExtendedMoveCommand()) {
            short pid = in.readShort();
            short tid = in.readShort();
            int time = in.readInt();
            int size = in.readShort();
            byte[] move = new byte[size];
            in.readFully(move);
            dataProvider.gotMove(pid, tid, time, move);
        } else {
            in.readShort();
            short tid = in.readShort();
            in.readInt();
            String move = in.readUTF();
            dataProvider.gotMove(tid, move);
        }
    }

    /**
     * Layout: type, tid, flags, an unsigned score count (0..255), that many 4-byte scores, then
     * the moves as a UTF string.
     */
    private void onReceiveGameProgress(DataInputStream in) throws IOException {
        byte type = in.readByte();
        short tid = in.readShort();
        byte flags = in.readByte();
        int scoreCount = in.readUnsignedByte();
        int[] scores = new int[scoreCount];
        for (int i = 0; i < scoreCount; i++) {
            scores[i] = in.readInt();
        }
        String moves = in.readUTF();
        dataProvider.gotGameProgress(type, tid, flags, scores, moves);
    }

    private void onReceiveFinger(DataInputStream in) throws IOException {
        short pid = in.readShort();
        String countryCode = in.readUTF();
        String country = in.readUTF();
        dataProvider.gotFingerPlayer(pid, country, countryCode);
    }

    /**
     * The second short is passed to gotLagMode as a tid, although sendLagMode writes a second pid
     * in that place.
     */
    private void onReceiveLag(DataInputStream in) throws IOException {
        byte mode = in.readByte();
        short pid = in.readShort();
        short tid = in.readShort();
        long time = in.readLong();
        dataProvider.gotLagMode(mode, pid, tid, time);
    }

    /**
     * Scores arrive as 2-byte shorts and are widened to int; the count is a signed byte.
     */
    private void onReceiveScore(DataInputStream in) throws IOException {
        short code = in.readShort();
        short tid = in.readShort();
        byte size = in.readByte();
        int[] scores = new int[size];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = in.readShort();
        }
        dataProvider.gotScore(code, tid, scores);
    }

    private void onReceiveDeal(DataInputStream in) throws IOException {
        short code = in.readShort();
        short tid = in.readShort();
        String deal = in.readUTF();
        dataProvider.gotDeal(code, tid, deal);
    }

    /**
     * Every timeout packet cancels the previous watchdog and clears the delay flag for tid. A
     * positive timeout starts a Timer that fires after timeout plus 3000 ms; for example 10000
     * fires after 13000 ms unless another timeout packet arrives first. The task cancels its own
     * Timer, so it fires once despite scheduleAtFixedRate, and it calls gotNetDelay on the Timer
     * thread.
     */
    private void onReceiveTimeout(DataInputStream in) throws IOException {
        short tid = in.readShort();
        int timeout = in.readInt();

        if (serverTimeoutTimer != null) {
            serverTimeoutTimer.cancel();
            serverTimeoutTimer = null;
        }

        dataProvider.gotNetDelay(tid, false);

        if (timeout > 0) {
            final int period = timeout + 3000;
            serverTimeoutTimer = new Timer();
            serverTimeoutTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    if (serverTimeoutTimer != null) {
                        serverTimeoutTimer.cancel();
                        serverTimeoutTimer = null;
                    }

                    dataProvider.gotNetDelay(tid, true);
                }
            }, period, period);
        }
    }

    private void onReceiveCommand(DataInputStream in) throws IOException {
        byte type = in.readByte();
        short pid = in.readShort();
        short tid = in.readShort();
        int param = in.readInt();
        dataProvider.gotCommand(type, pid, tid, param);
    }

    private void onReceiveStringCommand(DataInputStream in) throws IOException {
        byte type = in.readByte();
        String command = in.readUTF();
        dataProvider.gotStringCommand(type, command);
    }

    /**
     * Layout: pid, a 4-byte float amount, then a 2-byte type.
     */
    private void onMoneyReceived(DataInputStream in) throws IOException {
        short pid = in.readShort();
        float money = in.readFloat();
        short type = in.readShort();
        dataProvider.gotMoney(money, pid, type);
    }

    /**
     * Unlike onReceiveWin2, pids here are 4-byte ints.
     */
    private void onReceiveSwap(DataInputStream in) throws IOException {
        short tid = in.readShort();
        byte pidCount = in.readByte();
        int[] pids = new int[pidCount];
        for (int i = 0; i < pidCount; i++) {
            pids[i] = in.readInt();
        }
        dataProvider.gotPlayersSwap(tid, pids);
    }

    /**
     * Owns the socket and a Looper of its own; its messages are handled one at a time in arrival
     * order, so writes keep the order in which they were queued. Any exception while handling one
     * goes through the cannotReconnect decision.
     */
    private class SocketThread extends Thread {
        public static final int READ = 1;
        public static final int WRITE = 2;
        public static final int PING = 3;
        public static final int QUIT = 4;
        public static final int STOP = 5;

        private Handler loopHandler;
        private DataInputStream istream;
        private DataOutputStream ostream;

        @Override
        public void run() {
            Log.v("Starting socket thread");
            try {
                // A read with no data for 20 s throws SocketTimeoutException, and the connect
                // itself gives up after 10 s.
                socket = new Socket();
                socket.setSoTimeout(20000);
                socket.setTcpNoDelay(true);
                // A tournament room address takes precedence over the session host.
                Tournament t = dataProvider.getTournament();
                if (t != null) {
                    socket.connect(new InetSocketAddress(t.getRoomHost(), t.getRoomPort()), 10000);
                } else {
                    socket.connect(new InetSocketAddress(sessionHost, sessionPort), 10000);
                }
            } catch (Exception e) {
                // A failed connect does not retry: fields are cleared on this thread, and the main
                // thread stops the timers, notifies lost-connection listeners and posts a message.
                hideConnectionProblemsDialog();
                socket = null;
                socketThread = null;
                mainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pingTimer != null) {
                            pingTimer.stop();
                            pingTimer = null;
                        }
                        if (readTimer != null) {
                            readTimer.stop();
                            readTimer = null;
                        }
                        serverConnectionLost();
                        Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error),
                                BaseApplication.getInstance().getString(R.string.lost_connection));
                        hideNotification();
                    }
                });
                return;
            }
            try {
                istream = new DataInputStream(socket.getInputStream());
                ostream = new DataOutputStream(socket.getOutputStream());
                // Looper.prepare must come before the Handler; the no-argument Handler binds to
                // the current thread's Looper, so everything sent to loopHandler runs on this
                // socket thread.
                Looper.prepare();
                loopHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (isInterrupted()) {
                            Log.v("Stopping socket thread");
                            Looper.myLooper().quit();
                        } else {
                            try {
                                switch (msg.what) {
                                    case READ:
                                        readPacket();
                                        break;
                                    case WRITE:
                                        writePacket((byte[]) msg.obj);
                                        break;
                                    case PING:
                                        writePacket((byte[]) msg.obj);
                                        break;
                                    // Writes the quit byte first, then lets the main thread run
                                    // shutdownConnection, which queues STOP and closes the socket.
                                    case QUIT:
                                        writePacket((byte[]) msg.obj);
                                        mainLoopHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                shutdownConnection();
                                            }
                                        });
                                        break;
                                    case STOP:
                                        Log.v("Stopping socket thread");
                                        Looper.myLooper().quit();
                                        break;
                                }
                            } catch (final Exception ex) {
                                if (Log.LOG_ENABLED) {
                                    Log.e("Socket thread stoped during " + msg.what);
                                    ex.printStackTrace();
                                }
                                // Three failures already recorded within 30 s means giving up: the
                                // Looper quits and the main thread tears down and reports a lost
                                // connection. Otherwise the failure is recorded and the main
                                // thread runs onConnectionError, which reconnects. Example:
                                // failures at 0, 10 and 20 s each reconnect; a fourth at 25 s
                                // finds all three within 30 s and gives up.
                                if (cannotReconnect()) {
                                    Looper.myLooper().quit();
                                    mainLoopHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            shutdownConnection();
                                            serverConnectionLost();
                                            Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error),
                                                    BaseApplication.getInstance().getString(R.string.lost_connection));
                                            hideNotification();
                                        }
                                    });
                                } else {
                                    addShutdown();
                                    mainLoopHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onConnectionError(ex);
                                        }
                                    });
                                }
                            }
                        }
                    }
                };
                // Posted before Looper.loop starts; the messages onConnectionReady queues to
                // loopHandler wait in the queue until the loop begins.
                mainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionReady();
                    }
                });
                // Blocks until quit is called; then run returns, the thread ends and
                // getSocketThread starts returning null.
                Looper.loop();
            } catch (Exception e) {
                mainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionError(e);
                    }
                });
            }
        }

        /**
         * -1 means no move has been read yet, so the first move is never delayed.
         */
        private long lastMoveTimestamp = -1;

        private static final int DOMINOES_MIN_DELAY_BETWEEN_MOVES = 1000;

        /**
         * For SP_MOVE packets while the game id is 6: when the previous such move was read less
         * than 1000 ms ago, this thread sleeps a full 1000 ms before posting the move, which also
         * holds back all later reading and writing. Example: moves read at 0 and 300 ms put the
         * second one out at about 1300 ms, not 1000 ms. The timestamp is taken after any sleep.
         */
        private void delayDominoesMove(int type) {
            if (type == Codes.SP_MOVE && Game.getInstance().getGameId() == 6) {
                if (lastMoveTimestamp != -1) {
                    long now = System.currentTimeMillis();
                    long diff = now - lastMoveTimestamp;
                    if (diff < DOMINOES_MIN_DELAY_BETWEEN_MOVES) {
                        try {
                            Thread.sleep(DOMINOES_MIN_DELAY_BETWEEN_MOVES);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                lastMoveTimestamp = System.currentTimeMillis();
            }

        }

        /**
         * Reads frames while bytes are available: a 2-byte unsigned length (at most 65535), then
         * that many bytes. Each frame is posted to the main thread with its own stream. It returns
         * once available() reports 0, but a frame that has only partly arrived blocks in readFully
         * for up to the 20 s socket timeout.
         */
        private void readPacket() throws IOException {
            while (true) {
                try {
                    if (socket.getInputStream().available() > 0) {
                        int size = istream.readUnsignedShort();
                        byte[] packetData = new byte[size];
                        istream.readFully(packetData, 0, size);
                        final ByteArrayInputStream packet = new ByteArrayInputStream(packetData);
                        final DataInputStream packetIn = new DataInputStream(packet);
                        // Skips the leading reserved byte, matching the zero byte writePacket puts
                        // in front of every outgoing payload.
                        packetIn.readUnsignedByte();
                        // Stamped on this thread as soon as a frame is read, before the main
                        // thread parses it, so PingTimer sees traffic even when parsing fails.
                        lastReceivedPacketTimestamp = System.currentTimeMillis();

                        final int typeByte = packetIn.readUnsignedByte();
                        delayDominoesMove(typeByte);
                        mainLoopHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // packet handler
                                    switch (typeByte) {
                                        case Codes.SP_YOU_ARE:
                                            onReceiveYouAre(packetIn);
                                            break;
                                        case Codes.SP_ERROR:
                                            onReceiveError(packetIn);
                                            break;
                                        case Codes.SP_JOIN:
                                            onReceiveJoin(packetIn);
                                            break;
                                        case Codes.SP_LEAVE:
                                            onReceiveLeave(packetIn);
                                            break;
                                        case Codes.SP_TABLE_OPT:
                                            onReceiveTableOpt(packetIn);
                                            break;
                                        case Codes.SP_TABLE_PLAYER:
                                            onReceiveTablePlayer(packetIn);
                                            break;
                                        case Codes.SP_MESSAGE:
                                            onReceiveMessage(packetIn);
                                            break;
                                        case Codes.SP_GAME:
                                            onReceiveGame(packetIn);
                                            break;
                                        case Codes.SP_MOVE:
                                            onReceiveMove(packetIn);
                                            break;
                                        case Codes.SP_STAT:
                                            onReceiveStat(packetIn);
                                            break;
                                        case Codes.SP_LAG:
                                            onReceiveLag(packetIn);
                                            break;
                                        case Codes.SP_TABLE_LEAVE:
                                            onReceiveTableLeave(packetIn);
                                            break;
                                        case Codes.SP_INVITE:
                                            onReceiveInvite(packetIn);
                                            break;
                                        case Codes.SP_AVATAR:
                                            onReceiveAvatar(packetIn);
                                            break;
                                        case Codes.SP_FINGER:
                                            onReceiveFinger(packetIn);
                                            break;
                                        case Codes.SP_GAME_PROGRESS:
                                            onReceiveGameProgress(packetIn);
                                            break;
                                        case Codes.SP_TABLE_OWN:
                                            onReceiveTableOwn(packetIn);
                                            break;
                                        case Codes.SP_PLAYER_SWAP:
                                            onReceiveSwap(packetIn);
                                            break;
                                        case Codes.SP_ALIVE:
                                            onReceiveAlive(packetIn);
                                            break;
                                        case Codes.SP_MONEY:
                                            onMoneyReceived(packetIn);
                                            break;
                                        case Codes.SP_COMMAND:
                                            onReceiveCommand(packetIn);
                                            break;
                                        case Codes.SP_DEAL:
                                            onReceiveDeal(packetIn);
                                            break;
                                        case Codes.SP_SCORE:
                                            onReceiveScore(packetIn);
                                            break;
                                        case Codes.SP_PROTOCOL_VERSION:
                                            onReceiveProtocolVersion(packetIn);
                                            break;
                                        case Codes.SP_TIMEOUT:
                                            onReceiveTimeout(packetIn);
                                            break;
                                        case Codes.SP_SCOMMAND:
                                            onReceiveStringCommand(packetIn);
                                            break;
                                        case Codes.SP_WIN:
                                            onReceiveWin(packetIn);
                                            break;
                                        case Codes.SP_WIN2:
                                            onReceiveWin2(packetIn);
                                            break;
                                        default:
                                            Log.w("Recieved unknown packet with type: " + typeByte);
                                            break;
                                    }
                                    packetIn.close();
                                } catch (Exception e) {
                                    Log.e("Cannot parse packet of type " + typeByte, e);

                                    // For these three types a parse failure is rethrown out of the
                                    // posted runnable on the main thread; for all others it is
                                    // only logged and the frame is dropped.
                                    if (typeByte == Codes.SP_GAME || typeByte == Codes.SP_MOVE || typeByte == Codes.SP_GAME_PROGRESS) {
                                        throw new RuntimeException("Failed to parse message of type " + typeByte, e);
                                    }
                                }
                            }
                        });
                    } else {
                        return;
                    }
                } catch (IOException e) {
                    throw e;
                }
            }
        }

        /**
         * Frame: an optional 2-byte length that counts the reserved byte plus the payload, then
         * the reserved 0, then the payload. A 1-byte ping becomes 00 02 00 followed by CP_PING
         * when the size flag is on, or 00 followed by CP_PING when it is off. The length prefix is
         * written only when isNeedAddSizeInfoToTCPMessage is set, while readPacket always expects
         * one.
         */
        private void writePacket(byte[] packetData) throws IOException {
            if (BaseApplication.getInstance().isNeedAddSizeInfoToTCPMessage()) {
                ostream.writeShort(packetData.length + 1);
            }
            ostream.write(0); // reserved byte
            ostream.write(packetData);
        }
    }

    @Override
    public void onActivityDidAppear(Activity activity) {
        // Any activity appearing cancels the pending idle disconnect.
        mainLoopHandler.removeCallbacks(disconnectRunnable);
    }

    @Override
    public void onActivityDidDisappear() {
        // Removes any pending disconnect before posting a new one, so at most one five-minute
        // countdown is pending and it restarts from now.
        mainLoopHandler.removeCallbacks(disconnectRunnable);
        mainLoopHandler.postDelayed(disconnectRunnable, IDLE_TIMEOUT_MS);
    }

    /**
     * Stops NotificationService.
     */
    private void hideNotification() {
        Intent intent = new Intent(BaseApplication.getInstance(), NotificationService.class);
        BaseApplication.getInstance().stopService(intent);
    }

    /**
     * Static, so it changes the ping period for every client; running timers use the new value
     * from their next reschedule.
     */
    public static void setPingInterval(long pingInterval) {
        TCPClient.pingInterval = pingInterval;
    }

}
