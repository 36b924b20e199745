package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's order cancel reject message, 35=9 (outside code that can't be had).
 */
public class OrderCancelReject extends Message {
	public OrderCancelReject() {
		getHeader().setField(new MsgType("9"));
	}
}
