/*
 * Declares the operations of a pipe: set up with an application context and properties, then
 * opened, read into an int array and a byte array, closed, and queried for string properties and
 * error texts by number.
 */
package com.belberel.ce;

import com.galnevel.idc.common.ApplicationContext;

import java.util.Properties;

public interface IPipe {
	/**
	 * The index constants run from 0 to 8, all below HeadSize of 10, and ContentSize is 32 * 1024
	 * = 32768.
	 */
	public static final int Length = 0;
	public static final int Count = 1;
	public static final int Type = 2;
	public static final int TimeStamp = 3;
	public static final int Duplicate = 4;
	public static final int Sequence = 5;
	public static final int Remain = 6;
	public static final int TotalIn = 7;
	public static final int Lost = 8;
	public static final int HeadSize = 10;
	public static final int ContentSize = 32 * 1024;

	void init(ApplicationContext ctx, Properties props) throws Exception;


	int open();

	int read(int[] heads, byte[] body);

	int close();

	int setProperty(String name, String value);

	String getProperty(String name);

	String getErrorText(int errno);

    int resetData();

}
