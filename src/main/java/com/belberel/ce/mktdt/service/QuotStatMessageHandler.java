/*
 * Copies the sequence number of each non-empty message into the state parameters kept in the
 * context under fast.state.params, which ResetMessageHandler resets during an ApplID reset.
 */
package com.belberel.ce.mktdt.service;

import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.params.MarketFixData;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.params.QuotStatParams;

public class QuotStatMessageHandler extends AbstractFastMessageInterceptor
{
  public void process(MessageContext context)
    throws TemplateException, FileMessageException, FastMessageException
  {
    if (context.isEmpty()) {
      return;
    }
    // The attribute must hold a MessageParams; any other type fails the cast with
    // ClassCastException.
    processMessage(context, (MessageParams)context.getAttribute("fast.state.params"));
  }

  private void processMessage(MessageContext context, MessageParams params)
  {
    QuotStatParams.setRecvMessageNumber(params, MarketFixData.getMsgSeqNum(context));
  }
}
