/*
 * Builds a logout message (MsgType 5) with sender and target IDs swapped from the base defaults;
 * its only body field is tag 58 carrying textMsg, which prints as null if never set.
 */
package com.belberel.ce.sjs.step;

public class LogoutMessage extends AbstractSTEPMsg {
	private String textMsg;
	
	public LogoutMessage() {
		header.setMsgType("5");
		header.setSenderCompID("MDGW");
		header.setTargerCompID("BelbeRel");
	}

	@Override
	public String getBodyContent() {
		StringBuffer bodymsg = new StringBuffer(50);
		bodymsg.append("58=").append(this.getTextMsg()).append(STEP_SPLITE);
		
		return bodymsg.toString();
	}

	@Override
	public String toString() {
		StringBuffer strmsg = new StringBuffer(50);
		strmsg.append(header.toString()).append(getBodyContent()).append(tailer.toString());
		
		return strmsg.toString();
	}

	public String getTextMsg() {
		return textMsg;
	}

	public void setTextMsg(String textMsg) {
		this.textMsg = textMsg;
	}

}
