package com.belberel.ce.mktdt.params;

/**
 * FAST field names read from decoded market data messages.
 */
public enum Field {
	SecurityID("SecurityID"),
	TradeVolume("TradeVolume"),
	MDStreamID("MDStreamID");

	private final String name;

	private Field(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
