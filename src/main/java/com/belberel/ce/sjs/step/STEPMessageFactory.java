/*
 * Shares one factory instance, created when the class loads, through getInstance; getMessage takes
 * a ByteBuffer and returns a new ArrayList of openfast Message objects.
 */
package com.belberel.ce.sjs.step;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.openfast.Message;

public class STEPMessageFactory {
	private static final Logger log = Logger.getLogger(STEPMessageFactory.class);
	private static final STEPMessageFactory msgFactory = new STEPMessageFactory();
	
	public static STEPMessageFactory getInstance() {
		return msgFactory;
	}

	public List<Message> getMessage(ByteBuffer packet) {
		return new ArrayList<Message>();
	}

}
