package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's indication-of-interest message, 35=6 (outside code that can't be had).
 */
public class IOI extends Message {
	public IOI() {
		getHeader().setField(new MsgType("6"));
	}
}
