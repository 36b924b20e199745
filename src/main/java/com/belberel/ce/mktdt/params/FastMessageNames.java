/*
 * Keys, prefixed by TAG, that FastMessageParams uses for its stored objects.
 */
package com.belberel.ce.mktdt.params;

public interface FastMessageNames {
    String TAG = "fast.message.";
    String MESSAGE_CACHE_ZONE = "fast.message.cache.zone";
    String MESSAGE_FAST_QUEUE = "fast.message.fast.queue";
}
