package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's execution report message, 35=8 (outside code that can't be had).
 */
public class ExecutionReport extends Message {
	public ExecutionReport() {
		getHeader().setField(new MsgType("8"));
	}
}
