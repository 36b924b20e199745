/*
 * Declares a controller with control, which returns an int for a product ID, and a no-argument
 * reset. It also fixes four int codes numbered 0 to 3 and a set of shared string names, among them
 * ALLPRODUCT as a fixed key, which implementers such as AbstractSnapController use.
 */
package com.belberel.ce.app;

public interface ISnapController {
	public static final int PERMIT_NOT=0;
	public static final int PERMIT=1;
	public static final int PERMIT_INCRMENT=2;
	public static final int PERMIT_DISCARD=3;
	
	public static final String ALLPRODUCT = "__ALL__";
	public static final String IMAGE="IMAGE";
	public static final String FULLIMAGE="FULLIMAGE";
	public static final String INCREMENTIMAGE="INCREMENTIMAGE";
	public static final String ALLINCREMENTIMAGE="ALLINCREMENTIMAGE";
	public static final String FLOW="FLOW";
	public static final String SPEED="SPEED";
	public static final String TIMEFILTER="TIMEFILTER";
	public static final String CONTENTFILTER="CONTENTFILTER";
	public static final String FIRSTFRAGMENT="FIRSTFRAGMENT";
	public static final String ENDFRAGMENT="ENDFRAGMENT";

	abstract int control(String productID);

	/**	reset the Controller object */
	abstract void reset();
}
