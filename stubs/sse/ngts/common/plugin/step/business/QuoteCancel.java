package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's quote cancel message, 35=Z (outside code that can't be had).
 */
public class QuoteCancel extends Message {
	public QuoteCancel() {
		getHeader().setField(new MsgType("Z"));
	}
}
