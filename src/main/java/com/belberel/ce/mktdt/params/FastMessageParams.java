/*
 * Lazily created shared objects kept in a MessageParams under the FastMessageNames keys: a
 * CacheZone and a ConcurrentLinkedQueue of ByteBuffer. Each getter stores a new instance only when
 * its key is empty, so all callers on the same params share one object. These keys differ from
 * FAST_CACHE_ZONE, so ConfigureParams.getCacheZone returns a separate zone.
 */
package com.belberel.ce.mktdt.params;

import com.belberel.ce.mktdt.cache.CacheZone;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FastMessageParams implements FastMessageNames {
    private FastMessageParams() {
    }

    public static CacheZone getZone(MessageParams params) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        if (params.getParameter(MESSAGE_CACHE_ZONE) == null) {
            params.setParameter(MESSAGE_CACHE_ZONE, new CacheZone());
        }
        return (CacheZone) params.getParameter(MESSAGE_CACHE_ZONE);
    }

    public static Queue<ByteBuffer> getMessageQueue(MessageParams params) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        if (params.getParameter(MESSAGE_FAST_QUEUE) == null) {
            params.setParameter(MESSAGE_FAST_QUEUE, new ConcurrentLinkedQueue<ByteBuffer>());
        }
        return (Queue<ByteBuffer>) params.getParameter(MESSAGE_FAST_QUEUE);
    }
}
