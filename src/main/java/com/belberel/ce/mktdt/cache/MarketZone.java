/*
 * Per-security-type market cache holding the trade date, snapshot buffers grouped by stream ID and
 * keyed in sorted order, and trade volume per security. setTradeDate keeps a plain copy and an
 * AtomicReference copy of the date in step, and clearMarketData empties the data and volumes while
 * keeping the date.
 */
package com.belberel.ce.mktdt.cache;

import com.belberel.ce.mktdt.metastore.StepData;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

public class MarketZone extends StepData
{
	//每一次的行情
	private String tradeDate = "";
	/**
	 * Outer key is the MD stream ID; both levels are TreeMaps, so iteration follows sorted key
	 * order.
	 */
	private TreeMap<String, TreeMap<String, ByteBuffer>> marketData = new TreeMap<String, TreeMap<String, ByteBuffer>>();
	//trade volume per security
	private Map<String, Long> tradeVolumeMap = new HashMap<String, Long>();
	/**
	 * Starts as "" like tradeDate; setTradeDate updates both so readers of either see the same
	 * value.
	 */
	private AtomicReference<String> atomicTradeDate=new AtomicReference<String>("");

	public AtomicReference<String> getAtomicTradeDate() {
		return atomicTradeDate;
	}

	public String getTradeDate()
	{
		return tradeDate;
	}
	
	/**
	 * Returns null for a security that has no recorded volume.
	 */
	public Long getTradeVolume(String securityID)
	{
		return tradeVolumeMap.get(securityID);
	}
	
	public int getTradeVolumeMapSize() {
		return tradeVolumeMap.size();
	}
	
	public void setTradeVolumeMap(String securityID,Long tradeVolume)
	{
		tradeVolumeMap.put(securityID, tradeVolume);
	}

	/**
	 * Replaces the whole map; getMarketData returns the live map, not a copy.
	 */
	public void setMarketData(TreeMap<String, TreeMap<String, ByteBuffer>> marketData)
	{
		this.marketData = marketData;
	}
	
	public void setTradeDate(String tradeDate)
	{
		this.tradeDate = tradeDate;
		this.atomicTradeDate.getAndSet(tradeDate);
	}	
	
	public TreeMap<String, TreeMap<String, ByteBuffer>> getMarketData()
	{
		return marketData;
	}

	public Map<String, ByteBuffer> getMarketDataByMDStreamID(String streamID)
	{
		return marketData.get(streamID);
	}
	
	/**
	 * Replaces any existing map for this stream with an empty one, discarding its buffers.
	 */
	public Map<String, ByteBuffer> createMarketDataByMDStreamID(String streamID)
	{
		TreeMap<String, ByteBuffer> tMap = new TreeMap<String, ByteBuffer>();
		marketData.put(streamID, tMap);
		return tMap;
	}
	
	public void clearMarketData()
	{
		this.marketData.clear();
		this.tradeVolumeMap.clear();
	}
	
}
