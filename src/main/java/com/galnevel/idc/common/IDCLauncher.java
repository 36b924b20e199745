/*
 * Hands out one log4j Logger, which every launcher instance shares because it is static.
 */
package com.galnevel.idc.common;

import org.apache.log4j.Logger;

public class IDCLauncher {
    protected static final Logger log = Logger.getLogger(IDCLauncher.class);
	
    public Logger getLogger() {
	return log;
    }
	
}
