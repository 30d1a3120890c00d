/*
 * Both submit and schedule feed the same single thread. A delayed task starts only when that
 * thread is free, and any long task holds back all others.
 */
package com.kuaishou.dfp.core.util.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's one worker: tasks run one after another, in the order given.
 */
public class TaskExecutor {
    private static final TaskExecutor sInstance = new TaskExecutor();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static TaskExecutor getInstance() {
        return sInstance;
    }

    public void submit(Task task) {
        executor.execute(task);
    }

    /**
     * The future lets a caller cancel a pending delay, as EgidManager's retry does.
     */
    public ScheduledFuture<?> schedule(Task task, long delayMillis) {
        return executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
