/*
 * One static atomic counter starting at 0 hands out 1, 2, 3 and so on to all callers in the
 * process.
 */
package com.calrovio.minionringtones;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ, so PendingIntents made with them are never reused. */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /** A new code on every call, from any thread. */
    static int next() {
        return lastId.incrementAndGet();
    }
}
