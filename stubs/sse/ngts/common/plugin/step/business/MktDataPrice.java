package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's price market data message, 35=U010 (outside code that can't be had).
 */
public class MktDataPrice extends Message {
	public MktDataPrice() {
		getHeader().setField(new MsgType("U010"));
	}
}
