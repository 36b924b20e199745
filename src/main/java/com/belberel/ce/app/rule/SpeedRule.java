/*
 * Paces replay of timestamped data against wall-clock time. The first call anchors the data time
 * and the clock. Later calls release a message (return 1) once the real time elapsed reaches the
 * data's elapsed time scaled by speed. The caller sets dataCurTime for each message before rule().
 * setFirstTime or setIsFirst(true) re-anchor the pacing.
 */
package com.belberel.ce.app.rule;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 按照原始速度输出的规则
 * 
 */
public class SpeedRule implements IRule {

	/**
	 * 是否第一次
	 */
	private AtomicBoolean isFirst = new AtomicBoolean(true);

	/**
	 * 原始速度,大于0表示加速，小于0表示减速
	 */
	private int speed;

	/**
	 * 数据的第一次时间点
	 */
	private long dataFirstTime;

	/**
	 * 数据的当前时间点
	 */
	private long dataCurTime;

	/**
	 * 计算的第一次时间点
	 */
	private long computeFirstTime;

	/**
	 * 计算的当前时间点
	 */
	private long computeCurTime;
	
	
	public SpeedRule(){
	}

	public void setIsFirst(boolean isFirst) {
		this.isFirst.set(isFirst);
	}

	/** 
	 * 设置第一次时间，并把第一次设置为false
	 * @param firsttime
	 */
	public void setFirstTime(long firsttime){
		// Anchors explicitly, so the next rule() skips the first-call branch.
		this.isFirst.set(false);
		this.dataFirstTime = firsttime;
		this.computeFirstTime = System.currentTimeMillis();
	}
	
	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		// Zero becomes 1 so it is never a divisor; both 1 and -1 give real-time pace.
		this.speed = speed == 0 ? 1 : speed;
	}

	public long getDataFirstTime() {
		return dataFirstTime;
	}

	public void setDataFirstTime(long dataFirstTime) {
		this.dataFirstTime = dataFirstTime;
	}

	public long getDataCurTime() {
		return dataCurTime;
	}

	public void setDataCurTime(long dataCurTime) {
		this.dataCurTime = dataCurTime;
	}

	public long getComputeFirstTime() {
		return computeFirstTime;
	}

	public void setComputeFirstTime(long computeFirstTime) {
		this.computeFirstTime = computeFirstTime;
	}

	public long getComputeCurTime() {
		return computeCurTime;
	}

	public void setComputeCurTime(long computeCurTime) {
		this.computeCurTime = computeCurTime;
	}

	@Override
	public int rule() {
		if (isFirst.get()) {
			isFirst.set(false);
			// The first message becomes the anchor and is always released.
			dataFirstTime = dataCurTime;
			this.computeFirstTime = System.currentTimeMillis();
			return 1;
		}
		computeCurTime = System.currentTimeMillis();
		if (speed > 0) {
			// Positive speed divides: speed 2 with data 10000 ms apart releases after 5000 ms of
			// real time. Integer division truncates.
			if (computeCurTime - computeFirstTime >= (dataCurTime - dataFirstTime) / speed) { //需要发送
				return 1;
			}
		} else if (computeCurTime - computeFirstTime >= (dataCurTime - dataFirstTime) * -speed) { //需要发送
			return 1;
		}
		return 0;
	}

}
