/*
 * Passes messages whose timestamp lies inside a time window on a configured date. setBeginTime and
 * setEndTime turn HHmmss values into epoch milliseconds on that date. rule() compares dateCurTime
 * with those bounds inclusively, and a zero bound leaves that side open.
 */
package com.belberel.ce.app.rule;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 时间过滤规则
 */
public class TimeFilterRule implements IRule {

	public static final DateFormat dateformat = new SimpleDateFormat(
			"yyyyMMdd-HH:mm:ss.SSS");
	
	public TimeFilterRule(){
		
	}
	
	public TimeFilterRule(String keyName) {
		super();
		this.keyName = keyName;
	}

	protected String keyName = "";
	
	/**
	 * 起始时间与终止时间，格式为HHmmss
	 */
	private int beginTime;
	private int endTime;

	/**
	 * 日期，格式为yyyyMMdd
	 */
	private int date;

	/**
	 * Epoch-millisecond bounds, computed from whatever date was set when the matching setter ran.
	 */
	private long beginComputeTime;
	private long endComputeTime;
	
	/**
	 * 当前的时间
	 */
	private long dateCurTime;

	/**
	 * Must be called before setBeginTime and setEndTime. Changing it later does not recompute the
	 * stored bounds.
	 */
	public void setDate(int date){
		this.date = date;
	}
	
	public int getDate(){
		return date;
	}
	
	public int getBeginTime() {
		return beginTime;
	}
	
	public void setBeginTime(int beginTime) {
		this.beginTime = beginTime;
		this.beginComputeTime = getTimeStamp(this.beginTime);
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
		this.endComputeTime = getTimeStamp(this.endTime);
	}


	public long getDateCurTime() {
		return dateCurTime;
	}

	public void setDateCurTime(long dateCurTime) {
		this.dateCurTime = dateCurTime;
	}

	/**
	 * 根据配置的时间换算为日期型的时间戳
	 * 
	 * @param time
	 * @return
	 */
	private long getTimeStamp(int time){
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, this.date / 10000);
		calendar.set(Calendar.MONTH, this.date % 10000 / 100 - 1);
		calendar.set(Calendar.DATE, this.date % 100);
		// Example: time 93015 splits into hour 9, minute 30 and second 15. The date is split like
		// a yyyyMMdd int, with the month reduced by one for Calendar.
		calendar.set(Calendar.HOUR_OF_DAY, time / 10000);
		calendar.set(Calendar.MINUTE, time % 10000 / 100);
		calendar.set(Calendar.SECOND, time % 100);
		// Zeroing milliseconds makes each bound exact to the second, not tied to the clock.
		calendar.set(Calendar.MILLISECOND, 0);

		System.out.println("getTimeStamp:"+dateformat.format(calendar.getTime()));
		
		return calendar.getTime().getTime();
	}


	/**
	 * 大于起始点，小于终点请求才处理。
	 * 如果起始点和终点都是0则都处理。
	 * 如果起始点为0，终点不为0，则终点之前的全处理。
	 * 如果起始点不为0，终点为0，则起始点之后的全处理。
	 */
	@Override
	public int rule() {
		
		if (beginTime == 0 && endTime == 0) {
			return 1;
		} else if (beginTime == 0 && endTime != 0) {
			if (dateCurTime <= endComputeTime) {
				return 1;
			} else {
				return 0;
			}
		} else if (beginTime != 0 && endTime == 0) {
			if (dateCurTime >= beginComputeTime) {
				return 1;
			} else {
				return 0;
			}
		} else {
			// Both ends are inclusive. If begin is later than end, no timestamp passes.
			if (dateCurTime >= beginComputeTime
					&& dateCurTime <= endComputeTime) {
				return 1;
			} else
				return 0;
		}

	}

}
