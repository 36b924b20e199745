/*
 * Keys ConfigureParams uses to store its cache zone and database queue.
 */
package com.belberel.ce.mktdt.params;

public interface FastConfigurationNames {
    String RESERVED_PREFIX = "fast.configuration.";
    String FAST_CACHE_ZONE = "fast.configuration.cache.zone";
    String FAST_DB_QUEUE = "fast.configuration.queue";
}
