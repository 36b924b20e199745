/*
 * Schedules full and incremental image output on a time grid. Full images fall on
 * fullInterval-millisecond slots aligned to baseTime, plus a random offset in steps of at least
 * 3000 ms. Incremental images follow every updateInterval after the last full one. rule() compares
 * the clock with lastFullTime and lastUpdateTime, advances them and returns FULLIMAGE,
 * INCREASEIMAGE or NODATA. baseTime and both intervals must be set before the first call, with
 * fullInterval at least the offset step so nextInt gets a positive bound.
 */
package com.belberel.ce.app.rule;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.log4j.Logger;

public class ImageRule implements IRule {

	public static final Logger log = Logger.getLogger(ImageRule.class);

	protected String keyName = "";
	/**
	 * 路由规则输出，每一次都输出全量的图像
	 */
	public static final int FULLIMAGE = 1;
	/**
	 * 路由规则输出，输出指定的数量
	 */
	public static final int INCREASEIMAGE = 2;
	/**
	 * 没有可获取的资源
	 */
	public static final int NODATA = 0;
	/**
	 * Full-image period in milliseconds; also the divisor for slot alignment.
	 */
	protected int fullInterval;

	/**
	 * Incremental spacing in milliseconds; raised to 3000 only when used as the random offset
	 * step.
	 */
	protected int updateInterval;
	
	/**
	 * 时间的基准量 
	 */
	protected long baseTime;
	
	/**
	 * 当前的时间
	 */
	protected long curTime;
	
	/**
	 * 上一次的全量时间
	 */
	protected long lastFullTime;
	
	/**
	 * 上一次的输出时间
	 */
	protected long lastUpdateTime;

	public static final DateFormat dateformat = new SimpleDateFormat(
			"yyyyMMdd-HH:mm:ss.SSS");
	
	protected Random rand;
	
	protected String serviceID = "";

	/**
	 * @return the serviceID
	 */
	public String getServiceID() {
		return serviceID;
	}

	/**
	 * @param serviceID the serviceID to set
	 */
	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public ImageRule(String keyName) {
		super();
		this.keyName = keyName;
		rand = new Random();
	}
	
	public void setBaseTime(long baseTime) {
		this.baseTime = baseTime;
	}

	public int getFullInterval() {
		return fullInterval;
	}

	public void setFullInterval(int fullInterval) {
		this.fullInterval = fullInterval;
	}

	public int getUpdateInterval() {
		return updateInterval;
	}

	public void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval;
	}
	

	@Override
	public int rule() {

		curTime = System.currentTimeMillis();
		Date tdate = new Date(baseTime);
		System.out.println("basetime is " + dateformat.format(tdate));
		int interval = (updateInterval < 3000 ? 3000 : updateInterval);
		// A zero lastFullTime means nothing is scheduled yet. Example: baseTime 0, fullInterval
		// 60000, step 3000, curTime 125000 gives slot 120000 plus nextInt(20)*3000, say 9000, so
		// 129000. FULLIMAGE is returned at once even if that time is still ahead.
		if (lastFullTime == 0) {
			lastFullTime = baseTime + ((curTime-baseTime)/fullInterval) * fullInterval +
							rand.nextInt(fullInterval/interval) * interval;
			lastUpdateTime = lastFullTime;
			tdate = new Date(lastFullTime);
			System.out.println("allocate full time is " + dateformat.format(tdate));
			return FULLIMAGE;
		}

		long sinceLastFull = curTime - lastFullTime;

		/**
		 * 上次的全量时间
		 */
		if (sinceLastFull >= fullInterval) {
			// Less than two periods behind steps one period and keeps the offset. Further behind
			// re-aligns to the current slot with a new random offset.
			if (sinceLastFull - fullInterval < fullInterval) {
				lastFullTime += fullInterval;
			} else {
				lastFullTime = baseTime + ((curTime-baseTime)/fullInterval) * fullInterval
				+rand.nextInt(fullInterval/interval) * interval;
			}
			// A full image restarts the incremental timeline from the full-image time.
			lastUpdateTime = lastFullTime;
			tdate = new Date(lastFullTime);
			System.out.println("allocate full time is "+dateformat.format(tdate));
			return FULLIMAGE;
		}

		long sinceLastUpdate = curTime - lastUpdateTime;
		// Expects updateInterval above zero, since the catch-up divides by it.
		if (sinceLastUpdate >= updateInterval) {
			if (sinceLastUpdate - updateInterval < updateInterval) {
				lastUpdateTime += updateInterval;
			} else {
				// Snaps forward by whole intervals: updateInterval 5000 and sinceLastUpdate 17000
				// add 15000.
				lastUpdateTime += sinceLastUpdate / updateInterval * updateInterval;
			}
			tdate = new Date(lastUpdateTime);
			System.out.println("allocate update time is "+dateformat.format(tdate));
			return INCREASEIMAGE;
		}
		return NODATA;
	}
}
