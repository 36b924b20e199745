package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's quote status send message, 35=U012 (outside code that can't be had).
 */
public class QuoteStatusSend extends Message {
	public QuoteStatusSend() {
		getHeader().setField(new MsgType("U012"));
	}
}
