package sse.ngts.common.plugin.step.field;

import sse.ngts.common.plugin.fieldtype.StringField;

/**
 * Stand-in for the exchange STEP library's MsgType field, tag 35 (outside code that can't be had).
 */
public class MsgType extends StringField {
	public static final int FIELD = 35;

	public MsgType(String value) {
		super(FIELD, value);
	}
}
