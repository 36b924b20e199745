package sse.ngts.common.plugin.step;

/**
 * Stand-in for the exchange STEP library's FieldNotFound (outside code that can't be had): thrown
 * when a message or header does not hold the tag asked for.
 */
public class FieldNotFound extends Exception {
	private static final long serialVersionUID = 1L;

	public FieldNotFound(int tag) {
		super("Field not found: " + tag);
	}
}
