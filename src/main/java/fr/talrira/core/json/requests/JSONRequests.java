/*
 * Supplies process-wide request ids from one atomic counter; if it wraps to 0 the next value is
 * taken, so 0 is never returned.
 */
package fr.talrira.core.json.requests;

import fr.talrira.core.Requests;

import java.util.concurrent.atomic.AtomicInteger;

interface JSONRequests extends Requests {

    final class RequestsId {

        private static AtomicInteger mRequestId = new AtomicInteger();

        static int nextRequestId() {
            int requestId = mRequestId.incrementAndGet();
            if (requestId == 0)
                requestId = mRequestId.incrementAndGet();
            return requestId;
        }
    }
}
