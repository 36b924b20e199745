package sse.ngts.common.plugin.fieldtype;

/**
 * Stand-in for the exchange STEP library's field base (outside code that can't be had): a tag and
 * its value as the text written after "tag=". Subclasses turn the text into their value type.
 */
public abstract class Field {
	private final int tag;
	private String text;

	protected Field(int tag, String text) {
		this.tag = tag;
		this.text = text;
	}

	public int getTag() {
		return tag;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
