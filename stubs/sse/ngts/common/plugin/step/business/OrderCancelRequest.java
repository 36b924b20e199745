package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's order cancel request message, 35=F (outside code that can't be had).
 */
public class OrderCancelRequest extends Message {
	public OrderCancelRequest() {
		getHeader().setField(new MsgType("F"));
	}
}
