package com.kuaishou.dfp.core.util.task;

/**
 * Work for the SDK's worker.
 */
public abstract class Task implements Runnable {

    @Override
    public abstract void run();
}
