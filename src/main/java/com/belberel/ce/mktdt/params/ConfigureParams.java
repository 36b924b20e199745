/*
 * Typed static accessors over a MessageParams key-value store, keyed by the constants of the two
 * name interfaces the class implements. Plain values are cast on read, so each getter expects the
 * type its setter stored. The queues and the cache zone are created on the first get and stored
 * back, so later gets on the same params return that same object. Per-file data sits two levels
 * down: the FILES entry maps each file name to its own map of TIME, WRITER and UPDATE values.
 */
package com.belberel.ce.mktdt.params;

import com.belberel.ce.app.CEContent;
import com.belberel.ce.mktdt.cache.CacheZone;
import com.belberel.ce.mktdt.metastore.StepData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implementing both name interfaces lets the constants be used unqualified. Both declare
 * RESERVED_PREFIX, so an unqualified use of that name here would be ambiguous and would not
 * compile.
 */
public class ConfigureParams implements ConfigurationNames, FastConfigurationNames {
    private ConfigureParams() {
    }

    /**
     * Returns the FILES map, first storing an empty HashMap when it is absent, so callers never
     * see null. A non-Map value under FILES would fail the cast.
     */
    private static Map getKeys(MessageParams params) {
        Object value = params.getParameter(FILES);
        if (value == null) {
            params.setParameter(FILES, new HashMap());
        }
        return (Map) params.getParameter(FILES);
    }

    /**
     * Same lazy creation one level down: returns the nested map for key and inserts an empty one
     * if it is missing. Merely reading a file's data therefore adds that file to the FILES map.
     */
    private static Map getValues(Map map, String key) {
        Object value = map.get(key);
        if (value == null) {
            map.put(key, new HashMap());
        }
        return (Map) map.get(key);
    }

    public static void setFilters(MessageParams params, List files) {
        params.setParameter(FILTER_FILES, files);
    }

    public static List getFilters(MessageParams params) {
        return (List) params.getParameter(FILTER_FILES);
    }

    public static String getName(MessageParams params) {
        return (String) params.getParameter(TASK_NAME);
    }

    public static void setName(MessageParams params, String name) {
        params.setParameter(TASK_NAME, name);
    }

    /**
     * Only params is checked; the path comes back null when it was never set.
     */
    public static String getPath(MessageParams params) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        return (String) params.getParameter(PATH);
    }

    /**
     * Rejects a null path as well as null params; setName and setFilters, by contrast, check
     * neither.
     */
    public static void setPath(MessageParams params, String path) {
        if (params == null || path == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        params.setParameter(PATH, path);
    }

    /**
     * Builds the FILES map and the file's entry on demand, then records time under TIME,
     * overwriting any earlier value for that file.
     */
    public static void setTime(MessageParams params, String file, String time) {
        if (params == null || file == null || time == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        Map map = getKeys(params);
        Map fileValues = getValues(map, file);
        fileValues.put(TIME, time);
    }

    /**
     * For a file never seen before, this returns null but still adds an empty entry, which
     * getFiles will then list.
     */
    public static String getTime(MessageParams params, String file) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        Map map = getKeys(params);
        Map fileValues = getValues(map, file);
        return (String) fileValues.get(TIME);
    }

    /**
     * True only when the file's entry holds a non-null WRITER value; like getTime, it creates the
     * entry if the file is unknown.
     */
    public static boolean isFilePathExist(MessageParams params, String file) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        Map map = getKeys(params);
        Map fileValues = getValues(map, file);
        if (fileValues.get(WRITER) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the file names into a new list, so changes to the list do not touch the stored map.
     * Order follows the map's iteration, which is unspecified for the HashMap that getKeys
     * creates. Names added only by lookups are included.
     */
    public static List getFiles(MessageParams params) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        List files = new ArrayList();
        Map map = getKeys(params);
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            files.add((String) entry.getKey());
        }
        return files;
    }

    /**
     * Per-file counter: the first call stores 1, and each later call reads, increments and stores
     * back, so three calls leave 3. Each step fetches the same nested map again.
     */
    public static void addUpdateTime(MessageParams params, String file) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        if (getValues(getKeys(params), file).get(UPDATE) == null) {
            getValues(getKeys(params), file).put(UPDATE, 1);
        } else {
            int update = (Integer) getValues(getKeys(params), file).get(UPDATE);
            getValues(getKeys(params), file).put(UPDATE, ++update);
        }
    }

    /**
     * Returns 0 for a file never counted, else the stored count; either way the file gains an
     * entry.
     */
    public static int obtainUpdateTime(MessageParams params, String file) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        if (getValues(getKeys(params), file).get(UPDATE) == null) {
            return 0;
        } else {
            return (Integer) getValues(getKeys(params), file).get(UPDATE);
        }
    }

    public static void setCacheZone(MessageParams params, CacheZone zone) {
        if (params == null || zone == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        params.setParameter(FAST_CACHE_ZONE, zone);
    }

    /**
     * On the first call, stores a new CacheZone through setCacheZone; a zone set earlier is
     * returned unchanged.
     */
    public static CacheZone getCacheZone(MessageParams params) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        if (params.getParameter(FAST_CACHE_ZONE) == null) {
            setCacheZone(params, new CacheZone());
        }
        return (CacheZone) params.getParameter(FAST_CACHE_ZONE);
    }

    public static void setFastDBQueue(MessageParams params, Queue<StepData> queue) {
        if (params == null || queue == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        params.setParameter(FAST_DB_QUEUE, queue);
    }

    /**
     * Creates a ConcurrentLinkedQueue on the first call, so producers and consumers that fetch the
     * queue from the same params share one instance.
     */
    public static Queue<StepData> getFastDBQueue(MessageParams params) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        if (params.getParameter(FAST_DB_QUEUE) == null) {
            setFastDBQueue(params, new ConcurrentLinkedQueue<StepData>());
        }
        return (Queue<StepData>) params.getParameter(FAST_DB_QUEUE);
    }

    /**
     * Advances nothing: it returns the stored value plus one, e.g. 1 when unset and 6 when 5 is
     * stored. The caller must call setSendMsgSeqNum to record the number actually sent, and the
     * stored value must be a Long.
     */
    public static long getSendMsgSeqNum(MessageParams params) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        Object value = params.getParameter(SEND_MSG_SEQNUM);
        if (value == null) {
            return 1;
        } else {
            return (Long) value + 1;
        }
    }

    /**
     * The long is autoboxed to Long, which matches the cast in getSendMsgSeqNum.
     */
    public static void setSendMsgSeqNum(MessageParams params, long sendMsgSeqNum) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        params.setParameter(SEND_MSG_SEQNUM, sendMsgSeqNum);
    }

    public static MarketDataRequest getMarketDataRequest(MessageParams params) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        return (MarketDataRequest) params.getParameter(MARKETDATA_REQUEST);
    }

    public static void setMarketDataRequest(MessageParams params,
        MarketDataRequest mdRequest) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        params.setParameter(MARKETDATA_REQUEST, mdRequest);
    }

    public static void setPIPEQueue(MessageParams params, Queue<CEContent> queue) {
        if (params == null || queue == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        params.setParameter(PIPE_QUEUE, queue);
    }

    /**
     * Same lazy queue creation as getFastDBQueue, under the PIPE_QUEUE key.
     */
    public static Queue<CEContent> getPIPEQueue(MessageParams params) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }

        if (params.getParameter(PIPE_QUEUE) == null) {
            setPIPEQueue(params, new ConcurrentLinkedQueue<CEContent>());
        }
        return (Queue<CEContent>) params.getParameter(PIPE_QUEUE);
    }

    public static void setFullImagePeriod(MessageParams params, int fullImagePeriod) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        params.setParameter(FULLIMAGE_PERIOD, fullImagePeriod);
    }

    /**
     * Falls back to 60000 when no period is stored; a stored value must be an Integer, which the
     * autoboxing in setFullImagePeriod provides.
     */
    public static int getFullImagePeriod(MessageParams params) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        Object value = params.getParameter(FULLIMAGE_PERIOD);
        if (value == null) {
            return 60000;
        } else {
            return (Integer) value;
        }
    }

    public static void setOutputMsgType(MessageParams params, String msgType) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        params.setParameter(OUTPUT_MSGTYPE, msgType);
    }

    /**
     * Calls toString on the stored value, so it throws NullPointerException unless
     * setOutputMsgType was first called with a non-null type.
     */
    public static String getOutputMsgType(MessageParams params) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        Object value = params.getParameter(OUTPUT_MSGTYPE);

        return value.toString();
    }

    public static void setShowMessage(MessageParams params, boolean showMsg) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        params.setParameter(SHOW_MESSAGE, showMsg);
    }

    /**
     * Unboxing the stored Boolean throws NullPointerException when setShowMessage has not been
     * called.
     */
    public static boolean getShowMessage(MessageParams params) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        Object value = params.getParameter(SHOW_MESSAGE);

        return (Boolean) value;
    }

    public static void setChangeCSHost(MessageParams params, String csHost) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        params.setParameter(CHANGECS_HOST, csHost);
    }

    /**
     * Like getOutputMsgType, this needs a non-null host to have been set, or toString throws
     * NullPointerException.
     */
    public static String getChangeCSHost(MessageParams params) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        Object value = params.getParameter(CHANGECS_HOST);
        return value.toString();
    }

    public static void setCleanCache(MessageParams params, boolean cleanCache) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        params.setParameter(CLEAN_CACHE, cleanCache);
    }

    /**
     * Needs setCleanCache to have run first; an absent value fails on unboxing.
     */
    public static boolean getCleanCache(MessageParams params) {
        if (params == null) {
            throw new IllegalArgumentException("Messaege Params not be null");
        }
        Object value = params.getParameter(CLEAN_CACHE);

        return (Boolean) value;
    }
}
