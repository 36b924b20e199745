package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's quote request message, 35=R (outside code that can't be had).
 */
public class QuoteRequest extends Message {
	public QuoteRequest() {
		getHeader().setField(new MsgType("R"));
	}
}
