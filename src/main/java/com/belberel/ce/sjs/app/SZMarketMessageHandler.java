/*
 * An interceptor whose process body is empty, so messages that pass through it are not changed by
 * it.
 */
package com.belberel.ce.sjs.app;

import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.service.AbstractFastMessageInterceptor;

public class SZMarketMessageHandler extends AbstractFastMessageInterceptor {
	
	@Override
	public void process(MessageContext context) throws TemplateException,
			FileMessageException, FastMessageException {

	}
}
