package com.sseinfo.lddsidc.logger;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host's log queue (outside code that can't be had): hands each line on to
 * log4j.
 */
public class LogQ {
	private static final Logger log = Logger.getLogger(LogQ.class);

	public static void debug(String msg) {
		log.debug(msg);
	}

	public static void info(String msg) {
		log.info(msg);
	}

	public static void warn(String msg) {
		log.warn(msg);
	}

	public static void error(String msg) {
		log.error(msg);
	}

	public static void flush() {
	}
}
