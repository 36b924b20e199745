package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's party details list request message, 35=U014 (outside code that can't be had).
 */
public class PartyDetailsListRequest extends Message {
	public PartyDetailsListRequest() {
		getHeader().setField(new MsgType("U014"));
	}
}
