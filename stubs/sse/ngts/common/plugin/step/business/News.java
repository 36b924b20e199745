package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's news message, 35=B (outside code that can't be had).
 */
public class News extends Message {
	public News() {
		getHeader().setField(new MsgType("B"));
	}
}
