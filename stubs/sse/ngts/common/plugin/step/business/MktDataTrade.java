package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's trade market data message, 35=U011 (outside code that can't be had).
 */
public class MktDataTrade extends Message {
	public MktDataTrade() {
		getHeader().setField(new MsgType("U011"));
	}
}
