package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.fieldtype.StringField;
import sse.ngts.common.plugin.step.FieldNotFound;

/**
 * Stand-in for the exchange STEP library's business message base (outside code that can't be
 * had), with getters for the header fields that MktDataFull and MarketStatus readers take.
 */
public class Message extends sse.ngts.common.plugin.step.Message {
	public Message() {
		super();
	}

	public Message(int[] fieldOrder) {
		super(fieldOrder);
	}

	public StringField getSenderCompID() throws FieldNotFound {
		return getHeader().getField(new StringField(49));
	}

	public StringField getTargetCompID() throws FieldNotFound {
		return getHeader().getField(new StringField(56));
	}

	public StringField getSendingTime() throws FieldNotFound {
		return getHeader().getField(new StringField(52));
	}

	/** MessageEncoding (347); its value is null when the message has none. */
	public StringField getMessageEncoding() throws FieldNotFound {
		StringField field = new StringField(347);
		return getHeader().isSetField(field) ? getHeader().getField(field) : field;
	}
}
