package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's new single order message, 35=D (outside code that can't be had).
 */
public class NewOrderSingle extends Message {
	public NewOrderSingle() {
		getHeader().setField(new MsgType("D"));
	}
}
