package com.belberel.ce.sjs.protocols;

import java.nio.ByteBuffer;

/**
 * packetArrived runs on the reader thread and packetSent on the writer thread. A slow handler
 * stalls that side's I/O.
 */
public interface IConnectionListener {
    // Callback from Connection when packets parsed out
    public void packetArrived(Connection conn, ByteBuffer[] pcks);

    // Callback from Connection once outgoing packets written to output stream
    public void packetSent(Connection conn, ByteBuffer pck);

    // Callback from Connection when exception occurs
    public void connectionException(Connection conn, Exception e);

    // Callback from Connection when port disconnected
    public void connectionDisconnected(Connection conn);
}
