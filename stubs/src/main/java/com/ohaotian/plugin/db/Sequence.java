package com.ohaotian.plugin.db;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the id sequence of the outside db plugin jar: unique, increasing long ids.
 */
public final class Sequence {

    private static final Sequence INSTANCE = new Sequence();

    private final AtomicLong last = new AtomicLong(System.currentTimeMillis() << 10);

    private Sequence() {
    }

    public static Sequence getInstance() {
        return INSTANCE;
    }

    public long nextId() {
        return last.incrementAndGet();
    }
}
