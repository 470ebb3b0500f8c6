/*
 * A single process-wide counter. incrementAndGet gives each caller a distinct value even when
 * next() is called from several threads at once.
 */
package com.mivorio.dev794332.app934587;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out increasing request codes for PendingIntents. It starts from the clock in seconds, so a
 * restarted process does not hand out a code that an older PendingIntent still holds.
 */
final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    static int next() {
        return LAST.incrementAndGet();
    }
}
