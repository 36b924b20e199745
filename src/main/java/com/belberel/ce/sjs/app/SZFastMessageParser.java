/*
 * Implements MessageParser with empty bodies for opening, closing, filling the buffer, parsing the
 * header, changing the connection and setting the listener. The only method with a body is
 * setLastMessage, which stores the given error message.
 */
package com.belberel.ce.sjs.app;

import com.belberel.ce.app.ErrorMessage;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.service.MessageParser;

public class SZFastMessageParser implements MessageParser{

	/**
	 * Assigned only by setLastMessage. It is protected, so subclasses can read it.
	 */
	protected ErrorMessage lastMsg;
	public void changeCS(){
		
	}
	public void close(){
		
	}
	public void fillBuffer(MessageContext context,MessageParams statParams,MessageParams params) throws TemplateException,FileMessageException,
    FastMessageException{
		
	}
	public void open(MessageContext context,MessageParams statParams,MessageParams params){
		
	}
	public void parseHeader(MessageContext context,MessageParams statParams,MessageParams params) throws TemplateException,
    FileMessageException,FastMessageException{
		
	}
	public void setListener(Listener listener){
		
	}
	
	public void setLastMessage(ErrorMessage lastMsg){
	    this.lastMsg = lastMsg;
	}
}
