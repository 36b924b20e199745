package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's market data request message, 35=V (outside code that can't be had).
 */
public class MarketDataRequest extends Message {
	public MarketDataRequest() {
		getHeader().setField(new MsgType("V"));
	}
}
