package sse.ngts.common.plugin.fieldtype;

/**
 * Stand-in for the exchange STEP library's integer field (outside code that can't be had). A text
 * that is no number throws NumberFormatException from getValue.
 */
public class IntField extends Field {
	public IntField(int tag) {
		super(tag, null);
	}

	public int getValue() {
		return Integer.parseInt(getText());
	}
}
