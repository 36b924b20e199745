package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's quote status report message, 35=AI (outside code that can't be had).
 */
public class QuoteStatusReport extends Message {
	public QuoteStatusReport() {
		getHeader().setField(new MsgType("AI"));
	}
}
