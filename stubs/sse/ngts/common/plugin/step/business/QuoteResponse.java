package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's quote response message, 35=AJ (outside code that can't be had).
 */
public class QuoteResponse extends Message {
	public QuoteResponse() {
		getHeader().setField(new MsgType("AJ"));
	}
}
