/*
 * Binds the pipe operations to native methods, so they work only after load has passed a library
 * to System.load; init ignores its arguments and resetData always returns 0.
 */
package com.belberel.ce;

import com.galnevel.idc.common.ApplicationContext;

import java.util.Properties;

public class Pipe implements IPipe {

	public void init(ApplicationContext ctx, Properties props) {
	}

	public native int open();

	public native int read(int[] heads, byte[] body);
	
	public native int close();

	public native int setProperty(String name, String value);

	public native String getProperty(String name);

	public native String getErrorText(int errno);
	
	/**
	 * System.load needs an absolute path and throws UnsatisfiedLinkError when the library cannot
	 * be loaded.
	 */
	public static void load(String path){
		System.load(path);
	}

    @Override
    public int resetData() {
        return 0;
    }
}
