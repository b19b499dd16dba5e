package com.welvevik.vkfree.commands;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A unit of work the command service runs; its id, made unique per command, is the request tag
 * the screens match results by.
 */
public abstract class ApiCommand<T> implements Callable<T>, Serializable {
    private static final AtomicInteger sequence = new AtomicInteger();

    private final String commandId;
    private volatile boolean cancelled;

    protected ApiCommand(String name) {
        commandId = name + "#" + sequence.incrementAndGet();
    }

    public String getCommandId() {
        return commandId;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
