package com.belberel.ce.sjs.protocols;

/**
 * messaging channel interface (used in reaction to channel callback events)
 */

public interface IChannel {
    public java.net.Socket getSocket();
    /**
     * Queues pckt for later sending; returns the outgoing queue size.
     */
    public int sendPacket(java.nio.ByteBuffer pckt) throws java.io.IOException;
    public int getBacklogSize();
    public void disconnect();
}
