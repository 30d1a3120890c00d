package com.kuaishou.dfp.engine;

/**
 * Timings of one EGID fetch, sent along with it.
 */
public class RequestStats {
    public long startTime;
    public long prepareEndTime;
    public long fetchStartTime;
    public long fetchCost;
    public boolean appChanged;
}
