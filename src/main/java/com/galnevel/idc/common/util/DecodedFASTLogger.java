/*
 * Writes timestamped map dumps to one file per symbol when fast.log.enable is "1" after trimming.
 * The constructor reads the switch and the directory path once. When logging is off, writers stays
 * null and every log call returns at once. When it is on, each symbol's PrintWriter is opened on
 * first use, replacing any earlier file of that name, and kept in the map for later calls.
 */
package com.galnevel.idc.common.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class DecodedFASTLogger {
    private static final SimpleDateFormat sDateFmt = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]: ");
    private static final String KEY_ENABLED = "fast.log.enable"; 
    private static final String KEY_PATH    = "fast.log.path";
	
    private boolean isEnabled = false;
    private String  path      = null;
    private HashMap writers   = null;
    private Logger  logger    = null;

    /**
     * props must be non-null; a missing key or any value other than "1" after trimming leaves
     * logging off.
     */
    public DecodedFASTLogger(Properties props, Logger logger) throws Exception {
	this.logger = logger;
		
	String value = props.getProperty(KEY_ENABLED);
	if (value != null)
            isEnabled = value.trim().equals("1");
		
	if (isEnabled) {
            writers   = new HashMap();
            path      = props.getProperty(KEY_PATH);
                        
            this.logger.info(getClass().getName() + ".ctor(): FAST logging: ENABLED");
            this.logger.info(getClass().getName() + ".ctor(): FAST logging path: " + path);
        } else {
            this.logger.info(getClass().getName() + ".ctor(): FAST logging: DISABLED");			
        }
    }
	
    /**
     * Opens path, a separator, the id and ".log" with append false, so the file starts empty, and
     * with autoflush on, so each println reaches the file at once.
     */
    private PrintWriter getWriter(String id) throws Exception {
        PrintWriter writer = (PrintWriter)writers.get(id);
        if (writer == null) {
            writer = new PrintWriter (new FileWriter(path + File.separator
                                                     + id + ".log", false), true);
            writers.put(id, writer);
        }
        return writer;
    }
	
    public boolean isEnabled() {
	return isEnabled;
    }
	
    /**
     * Each element of vec must be a Map, or the cast throws ClassCastException; each map is
     * written through log(String, Map) under the same symbol.
     */
    public void log(String symbol, Vector vec) throws Exception {
        if (isEnabled) {
            Iterator it = vec.iterator();
            while (it.hasNext()) {
                Map map = (Map)it.next();
                log(symbol, map);
            }
        }
    }
	
    public void log(String symbol, Map map) throws Exception {
        if (isEnabled) {
            PrintWriter writer = getWriter(symbol);
            if (writer != null) {
                // Each line is the bracketed date and time prefix followed by the map's toString.
                String timestamp = sDateFmt.format(new Date());
                writer.println(timestamp + map);
            }
        }
    }	
}
