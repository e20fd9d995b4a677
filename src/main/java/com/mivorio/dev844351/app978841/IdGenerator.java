/*
 * Returns 1, 2, 3 and onward from one atomic counter, so concurrent callers get distinct values.
 */
package com.mivorio.dev844351.app978841;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for PendingIntents.
 */
final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return LAST.incrementAndGet();
    }
}
