/*
 * Per-security-type cache that keeps three maps of zones: market data, market status and
 * sequencing state. The getters create a zone the first time a type is requested, so they always
 * return a stored, non-null zone. The trade-date and clear methods delegate to the MarketZone for
 * the type, and the clearAll methods drop whole maps so that zones are rebuilt empty on next
 * access.
 */
package com.belberel.ce.mktdt.cache;

import com.sseinfo.lddsidc.logger.LogQ;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class CacheZone
{	
	private String lastUpdateTime;
	private long lastRecevieTime;
	private long lastHeartBeatTime;
	
	private Map<String, MarketZone> serialMarket = new HashMap<String, MarketZone>();//存储市场行情
	private Map<String, MarketStatesZone> serialMarketStates = new HashMap<String, MarketStatesZone>();
	private Map<String, StatesZone> serialStates = new HashMap<String, StatesZone>();
	
	/**
	 * A type not yet stored, including null, gets a fresh empty zone that later calls return as
	 * well.
	 */
	public MarketZone getMarketZone(String securityType){
		if(serialMarket.get(securityType) == null)
		{
			serialMarket.put(securityType, new MarketZone());
		}
		return serialMarket.get(securityType);
	}
	
	public MarketStatesZone getMarketStatesZone(String securityType) {
		if(serialMarketStates.get(securityType) == null)
		{
			serialMarketStates.put(securityType, new MarketStatesZone());
		}
		return serialMarketStates.get(securityType);
	}
	
	/**
	 * Covers only types that already have a MarketZone, and iterates the live key set.
	 */
	public Iterator<String> iterator(){
		return serialMarket.keySet().iterator();
	}
	
	public void setAllProductFlag(String securityType, boolean allProductReady) {
		LogQ.debug("securityType"+securityType+",setAllProductFlag = "+allProductReady);
		this.getMarketStatesZone(securityType).setAllProductReady(allProductReady);
	}

	/**
	 * Creates the zone if missing, then empties its data and volumes while keeping its trade date.
	 */
	public void clearMarketData(String securityType) {
		this.getMarketZone(securityType).clearMarketData();
	}
	
	/**
	 * After this, getTradeDate returns "" for every type, because the zones are recreated with an
	 * empty date.
	 */
	public void clearAllMarketData(){
		this.serialMarket.clear();
	}

	public void setTradeDate(String securityType,String tradeDate) {
		this.getMarketZone(securityType).setTradeDate(tradeDate);
	}
	
	public String getTradeDate(String securityType)
	{
		return this.getMarketZone(securityType).getTradeDate();
	}
	
	/**
	 * Holders keep the zone's live reference, but after clearAllMarketData they still hold the old
	 * zone's reference, not the new one.
	 */
	public AtomicReference<String> getAtomicTradeDate(String securityType) {
		return this.getMarketZone(securityType).getAtomicTradeDate();
	}

	public long getLastHeartBeatTime() {
		return lastHeartBeatTime;
	}

	public void setLastHeartBeatTime(long lastHeartBeatTime) {
		this.lastHeartBeatTime = lastHeartBeatTime;
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public long getLastRecevieTime() {
		return lastRecevieTime;
	}

	public void setLastRecevieTime(long lastRecevieTime) {
		this.lastRecevieTime = lastRecevieTime;
	}
	public StatesZone getStatesZone(String securityType){
		if(serialStates.get(securityType) == null)
		{
			serialStates.put(securityType, new StatesZone());
		}
		return serialStates.get(securityType);
	}

	public void clearAllStatesZone() {
		this.serialStates.clear();
	}

	/**
	 * Unlike getStatesZone, this does not create a zone: an unknown type throws
	 * NullPointerException.
	 */
	public void clearStatesZone(String securityType) {
		this.serialStates.get(securityType).reset();
	}

	public void clearAllMarketStatesZone() {
		this.serialMarketStates.clear();
	}
}
