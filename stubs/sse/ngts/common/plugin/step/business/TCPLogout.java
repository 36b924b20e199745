package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's TCP logout message, 35=5 (outside code that can't be had).
 */
public class TCPLogout extends Message {
	public TCPLogout() {
		getHeader().setField(new MsgType("5"));
	}
}
