package com.belberel.ce.mktdt.metastore;

import com.belberel.ce.mktdt.context.MessageContext;

import org.openfast.Message;

/**
 * One decoded record: the FAST message and the context of the STEP message that carried it.
 */
public class StepData {
	private MessageContext context;
	private Message message;

	public StepData() {
	}

	public StepData(MessageContext context, Message message) {
		this.context = context;
		this.message = message;
	}

	public MessageContext getContext() {
		return context;
	}

	public void setContext(MessageContext context) {
		this.context = context;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}
}
