package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.fieldtype.IntField;
import sse.ngts.common.plugin.fieldtype.StringField;
import sse.ngts.common.plugin.step.FieldNotFound;
import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's market status message, 35=h (outside code that can't
 * be had). Each getter throws FieldNotFound when its tag is absent.
 */
public class MarketStatus extends Message {
	public MarketStatus() {
		getHeader().setField(new MsgType("h"));
	}

	public StringField getSecurityType() throws FieldNotFound {
		return getField(new StringField(167));
	}

	public IntField getTradSesMode() throws FieldNotFound {
		return getField(new IntField(339));
	}

	public StringField getTradingSessionID() throws FieldNotFound {
		return getField(new StringField(336));
	}

	public IntField getTotNoRelatedSym() throws FieldNotFound {
		return getField(new IntField(393));
	}
}
