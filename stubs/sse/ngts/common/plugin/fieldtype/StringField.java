package sse.ngts.common.plugin.fieldtype;

/**
 * Stand-in for the exchange STEP library's string field (outside code that can't be had).
 */
public class StringField extends Field {
	public StringField(int tag) {
		super(tag, null);
	}

	public StringField(int tag, String value) {
		super(tag, value);
	}

	public String getValue() {
		return getText();
	}
}
