/*
 * Contract for one step of the message-processing chain: process handles a context and may fail
 * with template, file or FAST errors, and setLastMessage hands the interceptor an ErrorMessage.
 */
package com.belberel.ce.mktdt.service;

import com.belberel.ce.app.ErrorMessage;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;

public interface MessageInterceptor {

	void process(MessageContext context) throws TemplateException, FileMessageException, FastMessageException;

	void setLastMessage(ErrorMessage lastMessage);

}
