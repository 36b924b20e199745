/*
 * Builds a test request message (MsgType 1) with sender and target IDs swapped from the base
 * defaults; its body carries tag 112 holding the ID.
 */
package com.belberel.ce.sjs.step;

import com.belberel.ce.app.HandleDate;

public class TestRequestMessage extends AbstractSTEPMsg {
	private String TestReqID;

	public TestRequestMessage() {
		header.setMsgType("1");
		header.setSenderCompID("MDGW");
		header.setTargerCompID("BelbeRel");
		// The ID is a formatted timestamp taken once at construction, so reusing one instance
		// repeats the same ID.
		TestReqID = HandleDate.formatDateMills();
	}

	@Override
	public String getBodyContent() {
		StringBuffer bodymsg = new StringBuffer(50);
		bodymsg.append("112=").append(TestReqID).append(STEP_SPLITE);

		return bodymsg.toString();
	}


	@Override
	public String toString() {
		StringBuffer strmsg = new StringBuffer(50);
		strmsg.append(header.toString()).append(getBodyContent()).append(tailer.toString());
		
		return strmsg.toString();
	}


}
