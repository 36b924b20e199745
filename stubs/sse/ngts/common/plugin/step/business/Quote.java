package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's quote message, 35=S (outside code that can't be had).
 */
public class Quote extends Message {
	public Quote() {
		getHeader().setField(new MsgType("S"));
	}
}
