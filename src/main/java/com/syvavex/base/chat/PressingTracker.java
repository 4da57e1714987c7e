/*
 * Limits how often an action may be accepted. Each pressedOk call counts a press, unless
 * restriction is off, and accepts at most maxTimes presses per period-millisecond series. With a
 * period of 0 it accepts at most maxTimes presses in total until clear resets the counters.
 */
package com.syvavex.base.chat;

class PressingTracker {

    public PressingTracker(int maxTimes,
            long period) {
        this.maxTimes = maxTimes;
        this.period = period;
    }
    
    public PressingTracker() {
    	// Default of 2 presses and period 0 means only two presses are accepted until clear is
    	// called.
    	this(2, 0);
    }
    
    public void setParams(int maxTimes,
                          long period) {
        setParams(maxTimes,
                  period,
                  true);
    }
    
    public void setParams(int maxTimes,
            long period, boolean useRestriction) {
        this.maxTimes = maxTimes;
        this.period = period;
        this.useRestriction = useRestriction;
    }
    
    public void clear() {
        numPressed = 0;
        timeLastPressing = 0;
        timeSeriesStarted = 0;
    }
    
    private long timeLastPressing;
    private long timeSeriesStarted;
    private int maxTimes;
    private long period;
    private int numPressed;
    private boolean useRestriction = true;
    
    /**
     * Example with maxTimes 2 and period 1000. The first call finds curTime far past
     * timeSeriesStarted (initially 0), so it starts a series with count 1 and returns true. A call
     * at +100 ms makes count 2 and is accepted, one at +200 ms makes 3 and is refused, and one at
     * +1001 ms starts a new series.
     */
    public boolean pressedOk() {
    	if (!useRestriction) {
    		return true;
    	}
        numPressed ++;
        
        if (period == 0) {
            return numPressed <= maxTimes;
        }
        boolean result = false;
        long curTime = System.currentTimeMillis();
        if (curTime - timeSeriesStarted > period) {
            numPressed = 1;
            timeSeriesStarted = curTime;
            result = true;
        }
        else if (curTime - timeSeriesStarted >= period 
                || numPressed <= maxTimes) {
            result = true;
        }
        return result;
    }
}
