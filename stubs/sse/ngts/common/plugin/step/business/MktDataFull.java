package sse.ngts.common.plugin.step.business;

import sse.ngts.common.plugin.fieldtype.IntField;
import sse.ngts.common.plugin.fieldtype.StringField;
import sse.ngts.common.plugin.step.FieldNotFound;
import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's full market data message, 35=W (outside code that
 * can't be had). Each getter throws FieldNotFound when its tag is absent.
 */
public class MktDataFull extends Message {
	public MktDataFull() {
		getHeader().setField(new MsgType("W"));
	}

	public StringField getSecurityType() throws FieldNotFound {
		return getField(new StringField(167));
	}

	public IntField getTradSesMode() throws FieldNotFound {
		return getField(new IntField(339));
	}

	public StringField getApplID() throws FieldNotFound {
		return getField(new StringField(1180));
	}

	public IntField getApplSeqNum() throws FieldNotFound {
		return getField(new IntField(1181));
	}

	public StringField getTradeDate() throws FieldNotFound {
		return getField(new StringField(75));
	}

	public StringField getLastUpdateTime() throws FieldNotFound {
		return getField(new StringField(779));
	}

	public StringField getMDUpdateType() throws FieldNotFound {
		return getField(new StringField(265));
	}

	public IntField getRawDataLength() throws FieldNotFound {
		return getField(new IntField(95));
	}

	public IntField getMDCount() throws FieldNotFound {
		return getField(new IntField(5468));
	}
}
