/*
 * Detects when quote messages for a security type switch to a different ApplID, and resets state
 * so the stream starts over. For each non-empty quote message it compares the ApplID stored in
 * that type's StatesZone with the message's own. On a mismatch it clears the context parent, marks
 * the context as a first message, and resets the StatesZone and the parameters under
 * fast.state.params.
 */
package com.belberel.ce.mktdt.service;

import com.sseinfo.lddsidc.logger.LogQ;
import com.belberel.ce.mktdt.cache.CacheZone;
import com.belberel.ce.mktdt.cache.StatesZone;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketFixData;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.params.QuotStatParams;

import org.apache.log4j.Logger;

public class ResetMessageHandler extends AbstractFastMessageInterceptor
{
  private static final Logger log = Logger.getLogger(ResetMessageHandler.class);

  public void process(MessageContext context) throws TemplateException, FileMessageException, FastMessageException
  {
    if ((context.isEmpty()) || (!isQutoMsgType(context))) {
      return;
    }
    processMessage(context, (MessageParams)context.getAttribute("fast.params"));
  }

  private void processMessage(MessageContext context, MessageParams params) {
    // A context already flagged as a first message is only logged, and no ApplID comparison is
    // made for it.
    if (context.getIsFirstMessage())
      processFirstMessage(context, params);
    else if (isQutoMsgType(context)) {
      processResetMessage(context, params);
    }
  }

  private void processFirstMessage(MessageContext context, MessageParams params)
  {
    LogQ.debug(ConfigureParams.getName(params) + ",MsgType=" + MarketFixData.getMsgSeqNum(context) + "(首包)");
  }

  private void processResetMessage(MessageContext context, MessageParams params)
  {
    String securityType = MarketFixData.getSecurityType(context);
    CacheZone cacheZone = ConfigureParams.getCacheZone(params);
    StatesZone statesZone = cacheZone.getStatesZone(securityType);
    int parentApplId = statesZone.getApplId();

    // A stored value of -1 counts as no earlier frame for this type, so nothing is reset; for
    // example, stored -1 with ApplID 7 only logs.
    if (parentApplId == -1) {
      LogQ.debug("ApplID=" + MarketFixData.getApplID(context) + "(首幅),不需要进行RESET处理");

      return;
    }

    // Example: a stored ApplID of 5 and a message ApplID of 6 trigger doReset, while equal IDs
    // leave all state as it is.
    if (parentApplId != MarketFixData.getApplID(context)) {
      LogQ.debug("应用模块ID与上一幅不同,进行RESET处理----parentApplId=" + parentApplId + ", ApplID=" + MarketFixData.getApplID(context));

      doReset(context, params);
    }
  }

  private void doReset(MessageContext context, MessageParams params) {
    context.setParent(null);

    // StatesMessageHandler reads this flag on the same context and, when it is set, records the
    // current total as the last total.
    context.setIsFirstMessage(true);

    ConfigureParams.getCacheZone(params).getStatesZone(MarketFixData.getSecurityType(context)).reset();

    QuotStatParams.reset((MessageParams)context.getAttribute("fast.state.params"));
  }
}
