/*
 * Runs a reconnection countdown for one TCP connection on the main thread, then keeps prompting
 * the server once the countdown runs out. Several ids can be timing at once, and the elapsed time
 * is measured from the oldest start. The shared timerLoop ticks every second until the limit is
 * reached. After that it sends a command over the connection every four seconds until the last id
 * is stopped, notifying listeners after each run. takeWin, abortGame and waitAgain check that
 * there is a current player at a table, send a table command, and raise a flag that clears itself
 * after 15 seconds.
 */
package com.syvavex.base.game.model;

import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReconnectionTimer {
    /**
     * Each constant carries an int code; fromValue scans all constants and returns null for an
     * unknown code, so fromValue(2) gives null.
     */
    public static enum TimerType {
        NORMAL(0), SHORT(1);
        public final int value;

        TimerType(int value) {
            this.value = value;
        }

        public static TimerType fromValue(int value) {
            for (int i = 0; i < values().length; i++) {
                if (values()[i].value == value) {
                    return values()[i];
                }
            }
            return null;
        }
    }

    /**
     * Default of 120000 ms, copied into timeLimitMs only in the constructor, so
     * setDefaultReconnectionTime affects only timers created afterwards.
     */
    private static long RECONNECTION_LIMIT_MS = 2 * 60 * 1000;

    public static void setDefaultReconnectionTime(long timeMs) {
        RECONNECTION_LIMIT_MS = timeMs;
    }

    public static interface OnTimerTickListener {
        void onTimerTick();

        void onTimerReady();
    }

    private Handler mainThreadHandler;

    private TimerType type;
    private boolean timerRunning;
    private long timeLimitMs;
    private long timeElapsed;
    private boolean pm;
    private int myPid;
    private int myTid;
    protected int currentTcpConnection;
    private boolean ready;

    /**
     * Maps each started id to its wall-clock start time; the timer counts as stopped exactly when
     * this map is empty.
     */
    private final Map<Integer, Long> starts;

    /**
     * Reposts itself every 1000 ms while under the limit, then every 4000 ms while sending the PM
     * or non-PM command, until stopTimer cancels it.
     */
    private Runnable timerLoop = new Runnable() {
        @Override
        public void run() {
            if (step()) {
                mainThreadHandler.postDelayed(this, 1000);
            } else if (isPm()) {
                TCPClientHolder.getTCPClient(ReconnectionTimer.this.currentTcpConnection).sendPlay(TCPClient.PlayCommand.CHECK_TIME, myPid, myTid);
                mainThreadHandler.postDelayed(this, 4000);
            } else {
                TCPClientHolder.getTCPClient(ReconnectionTimer.this.currentTcpConnection)
                        .sendService(TCPClient.ServiceType.R_TIMO, 0, myTid);
                mainThreadHandler.postDelayed(this, 4000);
            }
            notifyListeners();
        }
    };

    private List<OnTimerTickListener> listeners = new LinkedList<OnTimerTickListener>();

    /**
     * The Handler is bound to the main looper, so timerLoop and all listener callbacks run on the
     * main thread; type stays null until setType is called.
     */
    public ReconnectionTimer(int myPid, int myTid, int tcpId) {
        mainThreadHandler = new Handler(Looper.getMainLooper());
        timeLimitMs = RECONNECTION_LIMIT_MS;

        this.myPid = myPid;
        this.myTid = myTid;
        this.currentTcpConnection = tcpId;
        starts = new HashMap<Integer, Long>();
    }

    public TimerType getType() {
        return type;
    }

    public void setType(TimerType type) {
        // A null type is stored as NORMAL, so getType is non-null after any setType call.
        if (type == null) {
            type = TimerType.NORMAL;
        }
        this.type = type;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean value) {
        this.ready = value;
        // Listeners are told only when ready becomes true; setting it to false notifies no one.
        if (ready) {
            for (OnTimerTickListener l : listeners) {
                l.onTimerReady();
            }
        }
    }

    public void startTimer(int id) {
        // Starting an id that is already present overwrites its start time.
        starts.put(id, System.currentTimeMillis());
        if (!timerRunning) {
            timerRunning = true;
            timeElapsed = 0;
            // Removing pending callbacks before posting keeps a single loop scheduled; the first
            // tick comes one second after the first start.
            mainThreadHandler.removeCallbacks(timerLoop);
            mainThreadHandler.postDelayed(timerLoop, 1000);
        }
    }

    public boolean isStopped() {
        return starts.size() == 0;
    }

    public void stopTimer(int id) {
        starts.remove(id);
        // The loop is cancelled only when the last id is removed.
        if (starts.size() == 0) {
            if (timerRunning) {
                timerRunning = false;
                mainThreadHandler.removeCallbacks(timerLoop);
            }
        }
    }

    public void stopTimer() {
        // iterate over a copy, stopTimer(int) removes entries from the map
        for (int id : new ArrayList<Integer>(starts.keySet())) {
            stopTimer(id);
        }
    }

    public boolean isPm() {
        return pm;
    }

    public void setPm(boolean pm) {
        this.pm = pm;
    }

    private boolean step() {
        // Example with a 120000 ms limit: if the oldest start was 119400 ms ago, the step returns
        // true and getSecondsRemaining gives round(0.6) = 1. Once the limit is passed, timeElapsed
        // is clamped to the limit, so the remaining time reads 0 and never goes negative.
        timeElapsed = System.currentTimeMillis() - getOldestStartTime();
        if (timeLimitMs <= timeElapsed) {
            timeElapsed = timeLimitMs;
            return false;
        }
        return true;
    }

    private long getOldestStartTime() {
        Long min = null;
        for (Map.Entry<Integer, Long> entry : starts.entrySet()) {
            Long val = entry.getValue();
            if (min == null || min > val) {
                min = val;
            }
        }
        // With no entries this returns 0.
        return min != null ? min : 0;
    }

    public int getSecondsRemaining() {
        // Right after startTimer, timeElapsed is 0, so the full limit shows, for example 120000 ms
        // as 120.
        return (int) Math.round((double) (timeLimitMs - timeElapsed) / 1000);
    }

    private void notifyListeners() {
        for (OnTimerTickListener l : listeners) {
            l.onTimerTick();
        }
    }

    public void addOnTimerTickListener(OnTimerTickListener listener) {
        // Adding a listener that is already registered has no effect, so each listener is called
        // once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnTimerTickListener(OnTimerTickListener listener) {
        listeners.remove(listener);
    }

    private boolean commandSent;

    private void setCommandSent() {
        commandSent = true;
        // Each call schedules its own reset, so the flag goes false 15 s after any call, even if a
        // later call set it again.
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                commandSent = false;
            }
        }, 15 * 1000);
    }

    public boolean isCommandSent() {
        return commandSent;
    }

    /**
     * Throws with connection state and list sizes in the message; callers need a current player
     * who is seated at a table.
     */
    private void checkValidity(Player player) {
        TCPClient client = TCPClientHolder.getTCPClient(this.currentTcpConnection);
        if (player == null) {
            throw new NullPointerException("No current player, " + client.isConnected() + " "
                    + client.getDataProvider().getPlayersList().size() + " " + client.getDataProvider().getCurrentPlayerPid());
        }
        if (player.getTable() == null) {
            throw new NullPointerException("No table " + client.isConnected() + " " + client.getDataProvider().getTables().size());
        }
    }

    public void takeWin() {
        TCPClient client = TCPClientHolder.getTCPClient(this.currentTcpConnection);

        Player currentPlayer = client.getDataProvider().getCurrentPlayer();
        checkValidity(currentPlayer);
        client.sendTableOp(currentPlayer.getPid(), currentPlayer.getTable().getTid(),
                isPm() ? TCPClient.TableOpMode.WIN_PM : TCPClient.TableOpMode.WIN_R);
        setCommandSent();
    }

    public void abortGame() {
        TCPClient client = TCPClientHolder.getTCPClient(this.currentTcpConnection);
        DataProvider dataProvider = client.getDataProvider();

        Player currentPlayer = dataProvider.getCurrentPlayer();
        checkValidity(currentPlayer);
        client.sendTableOp(currentPlayer.getPid(), currentPlayer.getTable().getTid(),
                isPm() ? TCPClient.TableOpMode.ABORT_PM : TCPClient.TableOpMode.ABORT_R);
        setCommandSent();
    }

    public void waitAgain() {
        TCPClient client = TCPClientHolder.getTCPClient(this.currentTcpConnection);
        Player currentPlayer = client.getDataProvider().getCurrentPlayer();
        checkValidity(currentPlayer);

        // Unlike the other two commands, this sends only the table id and not the player id.
        client.sendService(isPm() ? TCPClient.ServiceType.PM_WAIT : TCPClient.ServiceType.R_WAIT, 0,
                currentPlayer.getTable().getTid());
        setCommandSent();
    }
}
