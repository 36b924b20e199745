/*
 * Runs a worker thread that takes raw byte messages from a shared queue and passes each through a
 * parser and then an interceptor chain. initService must supply the context and parameters before
 * the thread starts, because run reads params at once; startService then opens the parser and
 * wakes the thread. Each message goes into the shared context under data.content, is parsed by
 * parseHeader, and then goes to MessageProcesser.process; the three checked exceptions are logged
 * and the loop goes on.
 */
package com.belberel.ce.mktdt.service;

import com.sseinfo.lddsidc.logger.LogQ;
import com.belberel.ce.app.ErrorMessage;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MessageParams;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class MessageService extends Thread
  implements Service
{
  protected static final Logger log = Logger.getLogger(MessageService.class);

  /**
   * Checked only at the top of each loop pass; while it is false the thread waits on this object's
   * monitor until startService notifies it.
   */
  protected AtomicBoolean isRunning = new AtomicBoolean(false);
  protected MessageParser msgParser;
  protected MessageProcesser msgProcesser;
  /**
   * One context is reused for every message, and data.content is overwritten on each pass.
   */
  protected MessageContext context = null;
  protected Queue<byte[]> msgQueue;
  protected String serviceName = "MessageService";
  protected MessageParams statParams;
  protected MessageParams params;
  protected ErrorMessage lastMsg;

  public MessageService(MessageParser msgParser, MessageProcesser msgProcesser, Queue<byte[]> msgQueue)
  {
    this.msgParser = msgParser;
    this.msgProcesser = msgProcesser;
    this.msgQueue = msgQueue;
  }

  public void initService(MessageContext context, MessageParams params, MessageParams statParams)
  {
    this.context = context;
    this.params = params;
    this.statParams = statParams;
  }

  public void doService(MessageContext context, MessageParams statParams, MessageParams params)
    throws TemplateException, FileMessageException, FastMessageException
  {
    this.msgParser.parseHeader(context, statParams, params);

    this.msgProcesser.process(context);
  }

  public void run()
  {
    System.out.println(ConfigureParams.getName(this.params) + " service is ready.");
    while (true) {
      // Block until startService() wakes this thread
      synchronized (this) {
        if (!this.isRunning.get()) {
          try {
            // An interrupt ends the wait just as notify does, and the loop goes on to the queue
            // check.
            wait();
          } catch (InterruptedException e) {
          }
        }
      }
      if (!this.msgQueue.isEmpty()) {
        byte[] bytes = this.msgQueue.poll();
        this.context.setAttribute("data.content", bytes);
        try {
          doService(this.context, this.statParams, this.params);
        }
        catch (TemplateException e)
        {
          LogQ.error(this.serviceName + " doService error:" + e.getMessage());
        }
        catch (FileMessageException e)
        {
          LogQ.error(this.serviceName + " doService error:" + e.getMessage());
        }
        catch (FastMessageException e)
        {
          LogQ.error(this.serviceName + " doService error:" + e.getMessage());
        }
      }
      else {
        try {
          // While the queue is empty the loop polls it every millisecond instead of blocking.
          Thread.sleep(1L);
        }
        catch (InterruptedException e)
        {
        }
      }
    }
  }

  public void stopRunning()
  {
    this.isRunning.set(false);
  }

  public void startService() {
    // The parser is opened before the flag is set and the thread notified, so it is ready before
    // the first message is parsed.
    this.msgParser.open(this.context, this.statParams, this.params);
    this.isRunning.set(true);
    synchronized (this) {
      notify();
    }
  }

  public void stopService() {
    stopRunning();
  }

  public void setLastMessage(ErrorMessage lastMsg) {
    this.lastMsg = lastMsg;
  }
}
