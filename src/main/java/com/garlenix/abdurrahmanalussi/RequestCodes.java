package com.garlenix.abdurrahmanalussi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call, so no two of them are matched.
 */
final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    static int nextRequestCode() {
        return lastCode.incrementAndGet();
    }
}
