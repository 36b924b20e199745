/*
 * Outlet through which session code hands encoded messages on for sending.
 */
package com.belberel.ce.sjs.protocols;

import java.nio.ByteBuffer;

public interface ISessionManager {    
    public void sendMessage(ByteBuffer byteMsg);
}
