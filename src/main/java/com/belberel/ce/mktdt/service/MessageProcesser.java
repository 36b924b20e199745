/*
 * Holds an ordered chain of MessageInterceptor objects and runs a message context through it. The
 * add, set and remove methods build the chain, and process walks it from front to back, calling
 * each interceptor's process on the same context, so earlier interceptors can leave attributes or
 * state for later ones.
 */
package com.belberel.ce.mktdt.service;

import com.belberel.ce.app.ErrorMessage;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageProcesser
{
  /**
   * Kept in call order; the methods here never add a null entry, since both add methods drop null
   * and setInterceptors goes through them.
   */
  protected final List<MessageInterceptor> interceptors = new ArrayList();

  public void addMesssageInterceptor(MessageInterceptor interceptor) {
    if (interceptor == null)
      return;
    this.interceptors.add(interceptor);
  }

  public void addMesssageInterceptor(MessageInterceptor interceptor, int index)
  {
    if (interceptor == null)
      return;
    // ArrayList rules apply here: an index outside 0..size throws IndexOutOfBoundsException.
    this.interceptors.add(index, interceptor);
  }

  public int getMesssageInterceptorCount()
  {
    return this.interceptors.size();
  }

  public MessageInterceptor getMessageInterceptor(int index)
  {
    if ((index < 0) || (index >= this.interceptors.size()))
      return null;
    return this.interceptors.get(index);
  }

  public void clearMesssageInterceptors()
  {
    this.interceptors.clear();
  }

  public void setInterceptors(List<MessageInterceptor> list)
  {
    if (list == null) throw new IllegalArgumentException("List must not be null");

    this.interceptors.clear();
    for (int ix = 0; ix < list.size(); ix++)
      addMesssageInterceptor(list.get(ix));
  }

  public void removeMesssageInterceptorByClass(Class<? extends MessageInterceptor> clazz)
  {
    Iterator it = this.interceptors.iterator();
    while (it.hasNext()) {
      MessageInterceptor interceptor = (MessageInterceptor)it.next();
      // Matches the exact class only, so instances of subclasses of clazz stay; removing through
      // the iterator avoids ConcurrentModificationException during the walk.
      if (interceptor.getClass().equals(clazz))
        it.remove();
    }
  }

  public void addLastMessage(ErrorMessage lastMsg)
  {
    Iterator it = this.interceptors.iterator();
    while (it.hasNext())
      ((MessageInterceptor)it.next()).setLastMessage(lastMsg);
  }

  public void process(MessageContext context)
    throws TemplateException, FileMessageException, FastMessageException
  {
    // An exception from one interceptor ends the walk, so the interceptors after it do not see
    // this context.
    Iterator it = this.interceptors.iterator();
    while (it.hasNext())
      ((MessageInterceptor)it.next()).process(context);
  }
}
