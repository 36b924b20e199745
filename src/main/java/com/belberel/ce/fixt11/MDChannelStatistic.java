/*
 * Builds a message whose header MsgType is fixed to UA004 in both constructors, with setters,
 * getters and presence checks for the ChannelNo field only. The int[] constructor passes a field
 * order through to the library Message unchanged.
 */
package com.belberel.ce.fixt11;

import com.belberel.ce.fixt11.field.ChannelNo;

import sse.ngts.common.plugin.step.FieldNotFound;
import sse.ngts.common.plugin.step.business.Message;
import sse.ngts.common.plugin.step.field.MsgType;

public class MDChannelStatistic extends Message {
	private static final long serialVersionUID = -4654551573222676976L;

	public static final String MSGTYPE = "UA004";

	public MDChannelStatistic() {
		super();
		getHeader().setField(new MsgType(MSGTYPE));
	}

	public MDChannelStatistic(final int[] fieldOrder) {
		super(fieldOrder);
		getHeader().setField(new MsgType(MSGTYPE));
	}
	
	public void set(final ChannelNo value) {
	    this.setField(value);
	}

	public ChannelNo get(final ChannelNo value) throws FieldNotFound {
	    this.getField(value);
	    return value;
	}

	public ChannelNo getChannelNo() throws FieldNotFound {
	    ChannelNo value = new ChannelNo();
	    this.getField(value);
	    return value;
	}

	/**
	 * Checks by the field object's tag, like isSetChannelNo does with the bare tag number.
	 */
	public boolean isSet(final ChannelNo field) {
	    return this.isSetField(field);
	}

	public boolean isSetChannelNo() {
	    return this.isSetField(ChannelNo.FIELD);
	}
}
