/*
 * Per-second flow limiter. It sums the flowSize of accepted messages within the current wall-clock
 * second and rejects a message once the sum would pass thresholdValue. The caller sets flowSize
 * for each message before calling rule().
 */
package com.belberel.ce.app.rule;

/**
 * 流量控制
 * 
 * 
 */
public class FlowRule implements IRule {

	/**
	 * 上次的输出时间点
	 */
	private long lastTime = System.currentTimeMillis() / 1000;
	
	/**
	 * 当前的时间点
	 */
	private long curTime;

	/**
	 * 上次的消息量
	 */
	private int lastFlow;

	/**
	 * 消息的大小
	 */
	private int flowSize;
	
	/**
	 * 流量控制的阈值
	 */
	private int thresholdValue;

	public FlowRule(){
		curTime = System.currentTimeMillis() / 1000;
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public int getLastFlow() {
		return lastFlow;
	}

	public void setLastFlow(int lastFlow) {
		this.lastFlow = lastFlow;
	}

	public int getFlowSize() {
		return flowSize;
	}

	public void setFlowSize(int flowSize) {
		this.flowSize = flowSize;
	}

	public int getThresholdValue() {
		return thresholdValue;
	}

	public void setThresholdValue(int thresholdValue) {
		this.thresholdValue = thresholdValue;
	}

	@Override
	public int rule() {
		// A zero threshold turns limiting off.
		if (thresholdValue == 0)
			return 1;
		curTime = System.currentTimeMillis() / 1000;
		System.out.println("lastFlow:"+lastFlow+
				";lastTime:"+lastTime+
				";curTime:"+curTime+
				";thresholdValue:"+thresholdValue+
				";flowSize:"+flowSize);
		// Any move to a later whole second starts a fresh window, so the budget is per second, not
		// sliding.
		if (curTime - lastTime > 0){
			System.out.println("lastTime:"+lastTime+";curTime:"+curTime);
			lastTime = curTime;
			lastFlow = 0;
		}
		// Example: threshold 100, lastFlow 60, flowSize 40 is accepted (sum 100); a following
		// flowSize 1 is rejected until the next second. Rejected sizes are not added.
		if (lastFlow + flowSize <= thresholdValue){
			lastFlow += flowSize;
			return 1;
		} else 
			return 0;
	}
	
	
}
