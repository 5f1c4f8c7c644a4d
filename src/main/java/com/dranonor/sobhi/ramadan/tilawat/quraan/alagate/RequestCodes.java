package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so two of them never match each other.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    /** A code not handed out before in this process. */
    public static int next() {
        return last.incrementAndGet();
    }
}
