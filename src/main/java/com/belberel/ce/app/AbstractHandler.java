/*
 * Base for handler threads: starting the thread runs the subclass's handler, and subclasses supply
 * init with pipe parameters and a fragment queue, changeCS, and the day start and close steps.
 */
package com.belberel.ce.app;

import com.belberel.ce.config.PipeParams;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractHandler extends Thread implements IHandler,IChangeCS {

    public void run()
    {
    	handler();
    }
    
	/**
	 * Atomic, so other threads can read or flip the open flag without a lock; it starts false.
	 */
	protected AtomicBoolean isOpen=new AtomicBoolean(false);
	protected Queue<ByteBuffer> streamQueue;
    protected long lastStreamUpdatedTime;
    
    public Listener listener;
    
    public void setListener(Listener listener) {
		this.listener = listener;
	}

	public abstract void init(PipeParams param,Queue<CEContent> fragmentQueue) throws Exception;
	
	@Override
	public abstract void changeCS();
	
	@Override
	public abstract void handler();

	public abstract void startDay();
	
	public abstract void closeDay();
	
	public interface Listener{
		 void doChangeCS();
	}
	

	/**	The last error message */
	protected ErrorMessage lastErrorMsg;
	
	/**	Set the last error internally */
	public void setLastErrorMsg(ErrorMessage lastErrorMsg)
	{
		this.lastErrorMsg=lastErrorMsg;
	}
	
}
