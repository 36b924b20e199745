/*
 * Mutable status record for one security type: readiness flag, end-flag count, receive and write
 * times, last market status, update time and total count; reset returns every field to an empty or
 * zero value.
 */
package com.belberel.ce.mktdt.cache;

import com.belberel.ce.mktdt.metastore.StepData;

/**
* @description where the market data status (product readiness, last receive and write times, market status) is saved
*/
public class MarketStatesZone extends StepData{
	private boolean allProductReady = false;
	/**
	 * Only increased by plus1ToEndFlagNum and zeroed by reset.
	 */
	private long endFlagNum = 0;
	private long lastReceiveTime = 0;
	private long lastWriteTime = 0;
	private String lastMarketStatus;
	private String lastUpdateTime;
	private int lastTotalNum = 0;

	public boolean isAllProductReady() {
		return allProductReady;
	}

	/**
	 * False for null, "" or whitespace-only status such as "  ", true otherwise.
	 */
	public boolean haveMarketStatus(){
		if(lastMarketStatus == null || "".equals(lastMarketStatus.trim()))
		{
			return false;
		}else
		{
			return true;
		}
	}
	
	public void setAllProductReady(boolean allProductReady) {
		this.allProductReady = allProductReady;
	}

	public long getEndFlagNum() {
		return endFlagNum;
	}

	//end flag count plus 1
	public void plus1ToEndFlagNum() {
		this.endFlagNum ++;
	}

	public long getLastReceiveTime() {
		return lastReceiveTime;
	}

	public void setLastReceiveTime(long lastRecieveTime) {
		this.lastReceiveTime = lastRecieveTime;
	}
	
	public long getLastWriteTime() {
		return lastWriteTime;
	}

	public void setLastWriteTime(long lastWriteTime) {
		this.lastWriteTime = lastWriteTime;
	}

	public String getLastMarketStatus() {
		return lastMarketStatus;
	}

	public void setLastMarketStatus(String lastMarketStatus) {
		this.lastMarketStatus = lastMarketStatus;
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	
	public int getLastTotalNum() {
		return lastTotalNum;
	}

	public void setLastTotalNum(int lastTotalNum) {
		this.lastTotalNum = lastTotalNum;
	}
	
	/**
	 * The strings become "" rather than their initial null; haveMarketStatus reports false in both
	 * cases.
	 */
	public void reset()
	{
		this.allProductReady = false;
		this.endFlagNum = 0;
		this.lastReceiveTime = 0;
		this.lastWriteTime = 0;
		this.lastMarketStatus = "";
		this.lastUpdateTime = "";
		this.lastTotalNum = 0;
	}
}
