/*
 * Opens one blocking TCP client connection from properties and relays its events to a
 * socket-client listener. A caller runs init to check host, port and receive-buffer size, then
 * startClient to connect and wrap the socket in a Connection with a new codec. startClient then
 * starts the Connection's reader and writer threads and announces the channel. The Connection
 * calls back into this class on its own threads, and each callback is passed unchanged to the
 * listener. stopClient shuts the connection down without waiting.
 */
package com.belberel.ce.sjs.protocols;

import com.belberel.ce.app.codec.ICodecFactory;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

public class BlockedIOClient implements IConnectionListener {
    // session logger
    private static final Logger sLogger = Logger.getLogger(BlockedIOClient.class);
    // active client connection set
    private final Set connGroup = new HashSet();
    // sequential integer formatter for connection name
    private static final DecimalFormat sFmt = new DecimalFormat("0000");
    /**
     * Requested socket receive buffer in bytes; it also sizes the Connection's read buffer, which
     * is allocated from the socket's actual receive size.
     */
    private int recvBufSize = 20480; // 20 kb
    private String host;
    private int port;
    private Socket socket;
    private ICodecFactory codecFactory;
    private SocketFactory socketFactory;
    private Properties props;
    private Connection conn;
    private ISocketClientListener listener = null;
    /**
     * Counter supplied by the caller, used to number connection names.
     */
    private AtomicInteger clientNo;

    public BlockedIOClient() {

    }

    // Must call to initialize this client with host/port info
    public void init(Properties props, ISocketClientListener listener,
            ICodecFactory codecFactory, AtomicInteger clientNo) throws Exception {
        this.listener = listener;
        this.props = props;
        this.clientNo = clientNo;
        // Checks run in the order host, port, buffer size; the first missing or empty value is
        // logged and thrown as an Exception, yet listener, props and clientNo are already stored.
        if (props.getProperty(ISocketClientListener.KEY_RT_HOST) != null
                && !props.getProperty(ISocketClientListener.KEY_RT_HOST).equals(
                        "")) {
            if (props.getProperty(ISocketClientListener.KEY_RT_PORT) != null
                    && !props.getProperty(ISocketClientListener.KEY_RT_PORT)
                            .equals("")) {
                if (props.getProperty(
                        ISocketClientListener.KEY_RT_SOCKET_RECV_BUFSIZE) != null
                        && !props
                                .getProperty(
                                        ISocketClientListener.KEY_RT_SOCKET_RECV_BUFSIZE)
                                .equals("")) {
                    this.host = this.props
                            .getProperty(ISocketClientListener.KEY_RT_HOST);
                    // A non-numeric port is not caught here, so its NumberFormatException leaves
                    // init.
                    this.port = Integer.parseInt(this.props
                            .getProperty(ISocketClientListener.KEY_RT_PORT));
                    this.codecFactory = codecFactory;
                    // A non-numeric buffer size is ignored and the 20480-byte default stays.
                    try {
                        this.recvBufSize = Integer
                                .parseInt(props
                                        .getProperty(ISocketClientListener.KEY_RT_SOCKET_RECV_BUFSIZE));
                    } catch (Exception e) {
                    }
                    BlockedIOClient.sLogger
                            .info("BlockedIOClient.init(): socket recv bufsize: "
                                    + this.recvBufSize);
                    this.socketFactory = SocketFactory.getDefault();
                    BlockedIOClient.sLogger
                            .info("BlockedIOClient.init(): will connect  to: "
                                    + this.host + ":" + this.port + " ...");
                } else {
                    BlockedIOClient.sLogger
                            .error("rt.socket.recv.bufsize is empty or does not exist in porperties");
                    throw (new Exception(
                            "rt.socket.recv.bufsize is empty or does not exist in porperties"));
                }
            } else {
                BlockedIOClient.sLogger
                        .error("rt.port is empty or does not exist in porperties");
                throw (new Exception(
                        "rt.port is empty or does not exist in porperties"));
            }
        } else {
            BlockedIOClient.sLogger
                    .error("rt.host is empty or does not exist in properties");
            throw (new Exception(
                    "rt.host is empty or does not exist in properties"));
        }

    }

    // Will open a IO connection to specified host/port
    public void startClient() throws Exception {
        BlockedIOClient.sLogger
                .info("BlockedIOClient.startClient(): connecting to: ["
                        + this.host + ":" + this.port + "]...");
        // Connects before returning and throws on failure; init must have run first, since it sets
        // socketFactory, host and port.
        socket = socketFactory.createSocket(host, port);
        InetAddress localAddress = socket.getLocalAddress();
        BlockedIOClient.sLogger.info("getHostAddress:"
                + localAddress.getHostAddress()
                + ";   getHostName:"
                + localAddress.getHostName());

        // Set after connecting; the operating system may adjust it, so the log below shows
        // actual/requested.
        socket.setReceiveBufferSize(recvBufSize);

        int bufsize = socket.getReceiveBufferSize();
        sLogger.info("BlockedIOClient.startClient(): connection established, recv buf: "
                + bufsize + "/" + recvBufSize + "...");

        long clientCount = clientNo.incrementAndGet();
        // incrementAndGet yields an int, and masking its sign-extended long gives the unsigned
        // value. Example: counter 0 becomes 1, giving name C0001; after wrap-around -1 becomes
        // 4294967295, giving C7295.
        clientCount &= 0xffffffffl;
        conn = new Connection("C" + sFmt.format(clientCount % 10000l), this.socket, codecFactory
                .createCodec(), this, sLogger);
        connGroup.add(conn);
        // Both worker threads are running once start returns, so the listener notified next can
        // send at once.
        conn.start();

        listener.channelConnected(conn);
    }

    public void stopClient() throws Exception {
        // Connection.stop returns at once and shuts down on another thread, so isStarted may still
        // be true right after this call and channelDisconnected arrives later.
        if (conn != null) {
            BlockedIOClient.sLogger
                    .info("BlockedIOClient.stopClient(): stopping connection...");
            conn.stop();
        }
    }

    /**
     * True only while a connection exists and both its reader and writer flags are still set.
     */
    public boolean isStarted() {
        if (conn != null) {
            if (conn.isStarted()) {
                return true;
            }
        }
        return false;
    }

    // Connection listener methods

    // received "connection-to-client-lost" event from connection
    public void connectionDisconnected(Connection conn) {
        // Connection guards its close with a disconnected flag, so this runs once per connection;
        // the listener hears of it before the entry leaves the set.
        listener.channelDisconnected(conn);
        connGroup.remove(conn);
    }

    // received "exception" event from connection
    public void connectionException(Connection conn, Exception ex) {
        listener.channelException(conn, ex);
    }

    // received "packet-has-arrived" event from connection
    public void packetArrived(Connection conn, ByteBuffer[] pckts) {
        // Runs on the connection's reader thread with the packets decoded from one read.
        listener.packetArrived(conn, pckts);
    }

    // re: sending acknowledgement

    public void packetSent(Connection conn, ByteBuffer pckt) {
        // Runs on the writer thread after each queued buffer has been fully written.
        listener.packetSent(conn, pckt);
    }

}
