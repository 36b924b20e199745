package com.belberel.ce.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the latest error code and text, plus the last text recorded for each code.
 */
public class ErrorMessage {
	private AtomicInteger lastErrorCode =new AtomicInteger();
	
	private String lastErrorMsg = "";
	
	private Map<Integer,String> msgMap =new ConcurrentHashMap<Integer,String>();

	public AtomicInteger getLastErrorCode() {
		return lastErrorCode;
	}

	public int getLastErrorCodeInt() {
		return lastErrorCode.get();
	}
	
	
	/**
	 * Swapping the AtomicInteger means references returned earlier by getLastErrorCode() no longer
	 * follow this object.
	 */
	public void setLastErrorCode(AtomicInteger lastErrorCode) {
		this.lastErrorCode = lastErrorCode;
	}

	public void setLastErrorCode(int lastErrorCode) {
		this.lastErrorCode.set(lastErrorCode);
	}
	
	public String getLastErrorMsg() {
		return lastErrorMsg;
	}

	public void setLastErrorMsg(String lastErrorMsg) {
		this.lastErrorMsg = lastErrorMsg;
	}
	
	/**
	 * Updates the code, the text and the map entry together, the code last, so a reader that sees
	 * the code finds its text. The single-field setters do not touch msgMap.
	 */
	public synchronized void setLastMessage(int lastErrorCode,String lastErrorMsg){
		this.lastErrorMsg=lastErrorMsg;
		this.msgMap.put(Integer.valueOf(lastErrorCode), lastErrorMsg);
		this.lastErrorCode.set(lastErrorCode);
	}
	
	/**
	 * Returns null for a code never passed to setLastMessage. A repeated code keeps only its
	 * latest text.
	 */
	public String getLastMessage(int lastErrorCode){
		return this.msgMap.get(Integer.valueOf(lastErrorCode));
		
	}
	
}
