package com.belberel.ce.sjs.protocols;

import java.nio.ByteBuffer;

// This interface is to be implemented by the receivers of the messages
// coming from the socket connection through the codec.
public interface ISocketClientListener {
    /**
     * Keys that BlockedIOClient.init reads. All three must be present and non-empty or init
     * throws. The port must be numeric; a non-numeric buffer size falls back to the default.
     */
    public final static String KEY_RT_HOST = "rt.host";
    public final static String KEY_RT_PORT = "rt.port";
    public final static String KEY_RT_SOCKET_RECV_BUFSIZE = "rt.socket.recv.bufsize";
    public final static long RT_WAIT = 3000;

    // Callback from the client when channel connected
    public void channelConnected(IChannel channelOrConn);

    // Callback from the client when channel disconnected
    public void channelDisconnected(IChannel channelOrConn);

    // Callback from the client when exception occurs
    public void channelException(IChannel channelOrConn, Exception ex);

    // Callback from the client when packets parsed out
    public void packetArrived(IChannel channelOrConn, ByteBuffer[] pckts);

    // Callback from the client once outgoing packets written to output stream
    public void packetSent(IChannel channelOrConn, ByteBuffer pckt);

}
