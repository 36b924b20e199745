package sse.ngts.common.plugin.step;

/**
 * Stand-in for the exchange STEP library's message (outside code that can't be had): the body's
 * fields, plus a header of its own.
 */
public class Message extends FieldMap {
	// 8, 9 and 35 lead the header in toString, whatever order they were set in.
	private final FieldMap header = new FieldMap(new int[] { 8, 9, 35 });

	public Message() {
		super();
	}

	protected Message(int[] fieldOrder) {
		super(fieldOrder);
	}

	public FieldMap getHeader() {
		return header;
	}

	@Override
	public String toString() {
		return header.toString() + super.toString();
	}
}
