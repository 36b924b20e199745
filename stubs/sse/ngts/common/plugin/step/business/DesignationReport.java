package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's designation report message, 35=U002 (outside code that can't be had).
 */
public class DesignationReport extends Message {
	public DesignationReport() {
		getHeader().setField(new MsgType("U002"));
	}
}
