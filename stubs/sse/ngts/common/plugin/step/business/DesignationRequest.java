package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's designation request message, 35=U001 (outside code that can't be had).
 */
public class DesignationRequest extends Message {
	public DesignationRequest() {
		getHeader().setField(new MsgType("U001"));
	}
}
