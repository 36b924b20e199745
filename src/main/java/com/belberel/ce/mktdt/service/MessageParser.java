/*
 * Declares the parsing side of a message service. An implementation is opened with a context and
 * two parameter sets, parses headers and fills buffers into that context, and can then be closed.
 * MessageService calls open from startService and parseHeader once per queued message. A Listener
 * receives doChangeCS callbacks, and ErrorMessage values are handed in through setLastMessage.
 */
package com.belberel.ce.mktdt.service;

import com.belberel.ce.app.ErrorMessage;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.params.MessageParams;

public abstract interface MessageParser
{
  public static final String _separator = ",";
  public static final String _ls = "=";

  void parseHeader(MessageContext context, MessageParams statParams, MessageParams params)
    throws TemplateException, FileMessageException, FastMessageException;

  void fillBuffer(MessageContext context, MessageParams statParams, MessageParams params)
    throws TemplateException, FileMessageException, FastMessageException;

  public abstract void setLastMessage(ErrorMessage lastMessage);

  public abstract void setListener(Listener listener);

  public abstract void open(MessageContext context, MessageParams statParams, MessageParams params);

  public abstract void close();

  public abstract void changeCS();

  public static abstract interface Listener
  {
    public abstract void doChangeCS();
  }
}
