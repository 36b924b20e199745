/*
 * Gives the ChannelNo messages their typed field: the empty constructor makes a holder for reads
 * to fill, and the other wraps a value to set.
 */
package com.belberel.ce.fixt11.field;

import sse.ngts.common.plugin.fieldtype.StringField;

/**
 * String field with tag 10201.
 */
public class ChannelNo extends StringField {
	
	private static final long serialVersionUID = 8466136629691388832L;
	
	public static final int FIELD = 10201;

    public ChannelNo() {
        super(FIELD);
    }

    public ChannelNo( String data ) {
        super(FIELD, data);
    }
}
