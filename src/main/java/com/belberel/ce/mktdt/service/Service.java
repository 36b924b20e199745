/*
 * Lifecycle contract for a message service: initService supplies the context and parameters,
 * startService and stopService switch processing on and off, and doService handles one message.
 */
package com.belberel.ce.mktdt.service;

import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.params.MessageParams;

public abstract interface Service
{
  void initService(MessageContext context, MessageParams params, MessageParams statParams);

  void startService();

  void stopService();

  /**
   * Takes statParams before params, the reverse of the order in initService.
   */
  void doService(MessageContext context, MessageParams statParams, MessageParams params) throws TemplateException, FileMessageException, FastMessageException;
}
