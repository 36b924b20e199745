/*
 * String keys, all under the "configuration." prefix, that name entries in a MessageParams store
 * or in the per-file maps nested inside it. ConfigureParams reads and writes some of them through
 * typed getters and setters. A key's string must stay in step with those accessors, or values
 * stored under the old string are no longer found.
 */
package com.belberel.ce.mktdt.params;

public interface ConfigurationNames {
    String RESERVED_PREFIX = "configuration.";
    String TASK_NAME = "configuration.task.name";
    String TASK_STATUS = "configuration.task.status";
    String PATH = "configuration.path";
    String FILTER_FILES = "configuration.filter.types";
    /**
     * Holds a map from file name to a per-file map; ConfigureParams creates both levels on first
     * access.
     */
    String FILES = "configuration.files";
    /**
     * ConfigureParams uses TIME, WRITER and UPDATE as keys inside each file's nested map, not on
     * MessageParams directly.
     */
    String TIME = "configuration.time";
    String WRITER = "configuration.writer";
    String UPDATE = "configuration.update";
    String IPITERATOR = "configuration.ip.iterator";
    String PORT = "configuration.port";
    String TIMEOUT = "configuration.timeout";
    String ID = "configuration.id";
    String DB_PWD = "configuration.db.pwd";
    String DB_TABLE = "configuration.db.table";
    String DB_UPDATE_STATUS = "configuration.db.update.status";
    String DB_USER = "configuration.db.user";
    String FILE_UPDATE_STATUS = "configuration.file.update.status";
    String TIMEOUT_RECONNECT = "configuration.timeout.reconnect";
    String JDBC_DRIVER = "configuration.db.jdbc.driver";
    String JDBC_URL = "configuration.db.jdbc.url";

    String TCP_USERNAME = "configuration.tcp.username";
    String TCP_PWD = "configuration.tcp.pwd";
    String TCP_MKDREQUEST = "configuration.tcp.mkdRequest";
    String TCP_HEARTBT = "configuration.tcp.heartbt";
    String CONNECTION_CLIENT = "configuration.connection.client";
    /**
     * ConfigureParams stores the last sent sequence number here as a Long and returns that value
     * plus one.
     */
    String SEND_MSG_SEQNUM = "configuration.send.msg.seqnum";

    String DATA_TYPE = "configuration.data.type";

    String PROTOCOL_TYPE = "configuration.protocol.type";
    String COMMUNICATE_TYPE = "configuration.communicate.type";
    String MARKETDATA_REQUEST = "configuration.marketdata.request";

    String PIPE_QUEUE = "configuration.pipe.queue";

    String FULLIMAGE_PERIOD = "configuration.fullimage.period";

    String OUTPUT_MSGTYPE = "configuration.output.msgtype";

    String SHOW_MESSAGE = "configuration.show.message";

    String CHANGECS_HOST = "configuration.changecs.host";

    String CLEAN_CACHE = "configuration.clean.cache";

}
