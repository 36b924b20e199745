/*
 * Builds a message whose header MsgType is fixed to W, exposing only the ChannelNo field. The
 * factory's W branch creates this class rather than a library one.
 */
package com.belberel.ce.fixt11;

import com.belberel.ce.fixt11.field.ChannelNo;

import sse.ngts.common.plugin.step.FieldNotFound;
import sse.ngts.common.plugin.step.business.Message;
import sse.ngts.common.plugin.step.field.MsgType;

public class MktDataFull extends Message {
	private static final long serialVersionUID = -4173204682438768185L;

	public static final String MSGTYPE = "W";

	public MktDataFull() {
		super();
		getHeader().setField(new MsgType(MSGTYPE));
	}

	public MktDataFull(final int[] fieldOrder) {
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

	/**
	 * Reading into a new holder leaves no shared state between calls.
	 */
	public ChannelNo getChannelNo() throws FieldNotFound {
	    ChannelNo value = new ChannelNo();
	    this.getField(value);
	    return value;
	}

	public boolean isSet(final ChannelNo field) {
	    return this.isSetField(field);
	}

	public boolean isSetChannelNo() {
	    return this.isSetField(ChannelNo.FIELD);
	}
}
