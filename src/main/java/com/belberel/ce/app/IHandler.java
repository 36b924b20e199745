package com.belberel.ce.app;

/**
 * AbstractHandler.run() calls handler(), so this method is the thread's whole body.
 */
public interface IHandler {
	/**	Handle message method */
	abstract void handler();
}
