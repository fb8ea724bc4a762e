package com.zalrevio.apploglib;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The log tasks waiting for the LogRunner.
 */
public class LogQueue {

    private static final BlockingQueue<LogTask<?>> QUEUE = new LinkedBlockingQueue<>();

    public static void putTask(LogTask<?> task) throws InterruptedException {
        QUEUE.put(task);
    }

    static LogTask<?> take() throws InterruptedException {
        return QUEUE.take();
    }

    /** Drops the tasks that no runner has taken yet. */
    public static void stop() {
        QUEUE.clear();
    }
}
