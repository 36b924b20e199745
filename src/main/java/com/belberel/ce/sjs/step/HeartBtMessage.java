/*
 * Builds a heartbeat message (MsgType 0) with sender and target IDs swapped from the base
 * defaults; toString emits header and tailer with no body.
 */
package com.belberel.ce.sjs.step;

public class HeartBtMessage extends AbstractSTEPMsg {
	
	public HeartBtMessage() {
		header.setMsgType("0");
		header.setSenderCompID("MDGW");
		header.setTargerCompID("BelbeRel");
	}
	
	@Override
	public String toString() {
		StringBuffer strmsg = new StringBuffer(50);
		strmsg.append(header.toString()).append(tailer.toString());
		
		return strmsg.toString();
	}

}
