/*
 * Holds messages until a send point derived from the first file's timestamp. setFirstFileDateTime
 * keeps that timestamp's calendar date and stores it as firstComputeTime. rule() then passes
 * messages whose dateCurTime is at or after firstComputeTime minus timeDelayed.
 */
package com.belberel.ce.app.rule;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 消息延迟的规则，保证一起开启的组件在延迟一定时间后发送数据
 */
public class TimeDelayedRule implements IRule {
	
	/**
	 * 消息延迟时间
	 */
	private	long	timeDelayed;
	
	/**
	 * 第一次消息过来的计算时间点
	 */
	private long	firstComputeTime = 0;
	
	private	long	firstFileDateTime = 0;
	
	/**
	 * 当前的时间
	 */
	private	long	dateCurTime = 0;
	
	/**
	 * 日期的格式
	 */
	protected final DateFormat dateformat = new SimpleDateFormat("yyyyMMdd");

	protected final DateFormat datesformat = new SimpleDateFormat(
	"yyyyMMdd-HH:mm:ss.SSS");

	public long getTimeDelayed() {
		return timeDelayed;
	}

	public void setTimeDelayed(int timeDelayed) {
		// Input is seconds, stored as milliseconds: 30 becomes 30000.
		this.timeDelayed = timeDelayed*1000;
	}

	public long getFirstFileDateTime() {
		return firstFileDateTime;
	}

	public long getFirstComputeTime() {
		// Returns the send threshold, not the raw compute time.
		return firstComputeTime-timeDelayed;
	}

	public void setFirstFileDateTime(long firstFileDateTime) {
		this.firstFileDateTime = firstFileDateTime;
		String dataDate = dateformat.format(new Date(firstFileDateTime));
		// The yyyyMMdd text becomes an int that is split by /10000, %10000/100 and %100. Calendar
		// months count from 0, hence the minus one.
		int idate = Integer.parseInt(dataDate);
		Calendar cdate = Calendar.getInstance();
		cdate.set(Calendar.YEAR, idate / 10000);
		cdate.set(Calendar.MONTH, idate % 10000 / 100 - 1);
		cdate.set(Calendar.DATE, idate % 100);		
		System.out.println("TimeDelayedRule first time:"+datesformat.format(cdate.getTime()));
		// Only year, month and day are set, so the hour, minute, second and millisecond are those
		// of the clock when this setter runs.
		this.firstComputeTime = cdate.getTime().getTime();
		System.out.println("TimeDelayedRule send time:"+datesformat.format(new Date(this.firstComputeTime - this.timeDelayed)));
		
	}


	public long getDateCurTime() {
		return dateCurTime;
	}

	public void setDateCurTime(long dateCurTime) {
		this.dateCurTime = dateCurTime;
	}

	public TimeDelayedRule() {
		super();
	}

	@Override
	public int rule() {
		// The delay is subtracted here at call time, so setTimeDelayed may come before or after
		// setFirstFileDateTime. Before a first file time is set, firstComputeTime is 0.
		if (dateCurTime >= firstComputeTime - timeDelayed) {
			return 1;
		} else {
			return 0;
		}
	}

}
