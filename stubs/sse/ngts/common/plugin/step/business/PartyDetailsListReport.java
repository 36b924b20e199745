package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's party details list report message, 35=U015 (outside code that can't be had).
 */
public class PartyDetailsListReport extends Message {
	public PartyDetailsListReport() {
		getHeader().setField(new MsgType("U015"));
	}
}
