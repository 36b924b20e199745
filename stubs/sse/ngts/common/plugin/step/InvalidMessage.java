package sse.ngts.common.plugin.step;

/**
 * Stand-in for the exchange STEP library's InvalidMessage (outside code that can't be had): thrown
 * when a message is not a run of SOH-separated tag=value fields.
 */
public class InvalidMessage extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidMessage(String message) {
		super(message);
	}
}
