package sse.ngts.common.plugin.step.field;

import sse.ngts.common.plugin.fieldtype.Field;

/**
 * Stand-in for the exchange STEP library's MsgSeqNum header field, tag 34, a long (outside code
 * that can't be had).
 */
public class MsgSeqNum extends Field {
	public static final int FIELD = 34;

	public MsgSeqNum() {
		super(FIELD, null);
	}

	public long getValue() {
		return Long.parseLong(getText());
	}
}
