package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's heartbeat message, 35=0 (outside code that can't be had).
 */
public class Heartbeat extends Message {
	public Heartbeat() {
		getHeader().setField(new MsgType("0"));
	}
}
