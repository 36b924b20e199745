package sse.ngts.common.plugin.step;

/**
 * Stand-in for the exchange STEP library's message factory (outside code that can't be had):
 * STEPParser asks it for the empty message object of a MsgType, then fills it.
 */
public interface MessageFactory {
	Message create(String msgType);

	/** The group that the count field correspondingFieldID opens in msgType. */
	Group create(String msgType, int correspondingFieldID);
}
