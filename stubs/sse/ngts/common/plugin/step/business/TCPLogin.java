package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's TCP logon message, 35=A (outside code that can't be had).
 */
public class TCPLogin extends Message {
	public TCPLogin() {
		getHeader().setField(new MsgType("A"));
	}
}
