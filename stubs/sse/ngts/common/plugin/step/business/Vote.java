package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's vote message, 35=U004 (outside code that can't be had).
 */
public class Vote extends Message {
	public Vote() {
		getHeader().setField(new MsgType("U004"));
	}
}
