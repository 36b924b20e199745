package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's closing-price full market data message, 35=U013 (outside code that can't be had).
 */
public class CloseMktDataFull extends Message {
	public CloseMktDataFull() {
		getHeader().setField(new MsgType("U013"));
	}
}
