package com.belberel.ce.sjs.protocols;

import com.belberel.ce.app.codec.ICodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * One socket served by a reader thread and a writer thread. Whichever thread finishes last closes
 * the socket, and the disconnection is reported once.
 */
public class Connection implements IChannel {
    // socket for this connection
    private Socket socket;
    // session logger
    private Logger logger;
    // connection event listener
    private IConnectionListener listener;
    // packet codec for decoding incoming bytes and encoding outgoing packets
    private ICodec codec;
    // incoming socket data buffers
    private ByteBuffer inBuffer;
    // outgoing packet queue
    private Vector outQueue;
    // connection prefix for all logging, naming, threads
    private final String prefix;
    // reader thread name
    private final String readThreadName;
    // writer thread name
    private final String writeThreadName;
    // connection reading thread
    private Thread readThread;
    // connection writing thread
    private Thread writeThread;
    // reading thread coordination stuff
    private Object readLock = new Object();
    // writing thread coordination stuff
    private Object writeLock = new Object();
    // reading thread control flags
    private boolean isReadStarted = true, isReadStopped = false;
    // writing thread control flags
    private boolean isWriteStarted = true, isWriteStopped = false;
    private boolean isDisconnected = false;

    public Connection(String name, Socket socket, ICodec codec,
            IConnectionListener listener, Logger logger) throws Exception {
        this.socket = socket;
        this.logger = logger;
        this.listener = listener;
        this.codec = codec;
        this.prefix = "Conn-" + name;
        this.readThreadName = this.prefix + "[Reader]";
        this.writeThreadName = this.prefix + "[Writer]";
        this.writeThread = new Thread(this.writeThreadName) {
            public void run() {
                handleWrite();
            }
        };
        this.writeThread
                .setPriority(Thread.NORM_PRIORITY);
        this.readThread = new Thread(this.readThreadName) {
            public void run() {
                handleRead();
            }
        };
        this.readThread
                .setPriority(Thread.NORM_PRIORITY);
        // Capacity is the socket's receive buffer size at construction, so one read never takes
        // more than that many bytes.
        this.inBuffer = ByteBuffer.allocateDirect(socket.getReceiveBufferSize());

        this.outQueue = new Vector();
    }

    /**
     * The caller holds each lock until wait() releases it, so the new thread's notify cannot run
     * before the wait and be lost.
     */
    public void start() {
        // start writer before reader so its ready for acks on return
        // block until thread is started so it can be killed immediately after
        synchronized (this.writeLock) {
            this.writeThread.start();
            try {
                this.writeLock.wait();
            } catch (InterruptedException e) {
            }
        }
        // once writer stared, start reader
        // block until thread is started so it can be killed immediately after
        synchronized (this.readLock) {
            this.readThread.start();
            try {
                this.readLock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    // Async termination: spawn control thread
    public void stop() {
        this.logger
                .info("Connection.stop(): stopping connection asynchronously...");
        Thread t = new Thread(this.prefix + "[Join]") {
            public void run() {
                Connection.this.join();
            }
        };
        t.start();
    }

    // Synchronous termination: block until threads join
    public void stopAndWait() {
        this.logger
                .info("Connection.stopAndWait(): stopping connection synchronously...");
        join();
    }

    // Internal termination: start reader/writer shutdown in proper sequence
    public void join() {
        stopWriter();
        stopReader();
        closeSocket();
    }

    protected void closeSocket() {
        boolean shouldClose = false;
        // Several paths reach this method (join and both thread finally blocks). The flag ensures
        // only the first caller closes the socket and notifies the listener.
        synchronized (this) {
            if (!this.isDisconnected) {
                shouldClose = true;
                this.isDisconnected = true;
            }
        }

        if (shouldClose) {
            // close socket
            try {
                this.socket.close();
                Thread.sleep(100);
            } catch (Exception e) {
            }

            // notify listener of disconnection
            this.listener.connectionDisconnected(this);
        }
    }

    /**
     * The writer sees the cleared flag within its 100 ms wait, flushes what is queued, then exits.
     */
    protected void stopWriter() {
        // set flag to stop writer
        synchronized (this.writeLock) {
            this.isWriteStarted = false;
        }

        // ensure termination of writer
        try {
            if (!this.isWriteStopped) {
                this.logger
                        .info("Connection.stopWriter(): waiting for writer to stop...");
                this.writeThread.join();
                this.logger.info("Connection.stopWriter(): writer stopped.");
            }
        } catch (InterruptedException e) {
        }
    }

    protected void stopReader() {
        // close socket to unblock reader
        try {
            // Closing the socket is the only way to unblock a read in progress. The read then
            // throws and handleRead ends.
            this.socket.close();
        } catch (IOException e) {
        }

        // ensure termination of reader
        try {
            if (!this.isReadStopped) {
                this.logger
                        .info("Connection.stopReader(): waiting for reader to stop...");
                this.readThread.join();
                this.logger.info("Connection.stopReader(): reader stopped...");
            }
        } catch (InterruptedException e) {
        }
    }

    // return whether connection is running (valid socket & operative threads)
    public boolean isStarted() {
        // Becomes false once stopWriter has cleared the writer flag.
        boolean started = true;
        synchronized (this.writeLock) {
            started = started & this.isWriteStarted;
        }
        synchronized (this.readLock) {
            started = started & this.isReadStarted;
        }
        return (started);
    }

    // receive-side read routine: fetch incoming bytes into local buffer,
    // invoke codec to parse out packet objects, and pass them to
    // the listener for processing
    protected void handleRead() {
        try {
            try {
                this.logger.info(this.readThreadName
                        + ".handleRead(): read thread started.");

                // signal reading thread started
                synchronized (this.readLock) {
                    this.readLock.notify();
                }

                InputStream sis = this.socket.getInputStream();
                ReadableByteChannel channel = Channels.newChannel(sis);

                while (true) {
                    int read = 0;
                    // read available data
                    synchronized (this.inBuffer) {
                        read = channel.read(this.inBuffer);
                    }

                    // parse packets out if data read
                    if (read == -1) {
                        this.logger
                                .info("ATTENTION:the TCP Server OutputStream arrived EOF(read == -1)");
                        break;
                    } else if (read > 0) {
                        // parse packets from data
                        this.inBuffer.flip();
                        // clear() then discards anything decode left unread, so a partial packet
                        // does not survive to the next read.
                        ByteBuffer[] pks = this.codec.decode(this.inBuffer);
                        this.inBuffer.clear();

                        // if packets, pass to listener for processing
                        if (pks != null) {
                            // Runs on the reader thread. No further bytes are read until the
                            // listener returns.
                            listener.packetArrived(this, pks);
                        }
                    }
                }
            } catch (Exception e) {
                listener.connectionException(this, e);
            }
        } finally {
            boolean allstopped;

            synchronized (this.readLock) {
                this.isReadStopped = true;
            }
            logger.info("Connection.handleRead(): read thread stopped.");

            // determine if both reader and writer stopped, and so disconnect
            // socket and notify listener
            // if not, stop writer, whose finally-block will perform disconnect
            allstopped = false;
            // If the writer has already finished, this thread is last and disconnects. Otherwise
            // it stops the writer, whose finally block does the disconnect.
            synchronized (this.writeLock) {
                if (this.isWriteStopped) {
                    allstopped = true;
                }
            }
            if (allstopped) {
                closeSocket();
            } else {
                stopWriter();
            }
        }

    }

    // send-side write threads; dequeue outgoing packet messages and write to
    // channel
    protected void writeOutput(WritableByteChannel channel, OutputStream os,
            List queue) throws Exception {
        // write packets to channel
        ByteBuffer pckt = null;
        Iterator it = queue.iterator();
        while (it.hasNext()) {
            pckt = (ByteBuffer) it.next();
            // A channel write may be partial, so each buffer is written until it is empty.
            // packetSent receives it with no bytes remaining.
            while (pckt.remaining() > 0) {
                channel.write(pckt);
            }
            // notify listener that packet has been sent
            listener.packetSent(this, pckt);
            pckt = null;
        }

        // One flush per batch, not per packet.
        os.flush();
    }

    protected void handleWrite() {
        try {
            try {
                this.logger.info(this.writeThreadName
                        + ".handleWrite(): write thread started.");

                // signal writing thread started
                synchronized (this.writeLock) {
                    this.writeLock.notify();
                }

                OutputStream sos = this.socket.getOutputStream();
                WritableByteChannel channel = Channels.newChannel(sos);

                while (true) {
                    List outMsgs = null;

                    synchronized (this.writeLock) {
                        // exit if writing thread flagged stopped
                        if (!this.isWriteStarted) {
                            // try to flush output queue prior to termination
                            if (this.outQueue.size() > 0) {
                                try {
                                    // On shutdown the remaining queue is written while writeLock
                                    // is held. The loop exits even if this write fails.
                                    writeOutput(channel, sos, this.outQueue);
                                } catch (Exception e) {
                                    logger
                                            .error(
                                                    "Connection.handleWrite(): cannot flush output queue during writing shutdown:",
                                                    e);
                                }
                            }
                            break;
                        }
                        // wait for outgoing data
                        else {
                            if (this.outQueue.size() == 0) {
                                try {
                                    // The timeout bounds how long a cleared isWriteStarted goes
                                    // unnoticed to 100 ms.
                                    this.writeLock.wait(100);
                                } catch (InterruptedException e) {
                                }
                            }
                            if (this.outQueue.size() > 0) {
                                // The queue is copied and emptied under the lock so the socket
                                // writes below run outside it and do not block sendPacket.
                                outMsgs = (List) this.outQueue.clone();
                                this.outQueue.removeAllElements();
                            }
                        }
                    }
                    /*
                     * If msgs present write all msgs to channel
                     */
                    if (outMsgs != null) {
                        writeOutput(channel, sos, outMsgs);
                    }
                }
            } catch (Exception e) {
                this.listener.connectionException(this, e);
            }
        } finally {
            boolean allstopped;
            synchronized (this.writeLock) {
                this.isWriteStopped = true;
            }
            this.logger.info("Connection.handleWrite(): write thread stopped.");

            // determine if both reader and writer stopped, and so disconnect
            // socket and notify listener
            // if not, stop reader, whose finally-block will perform disconnect
            allstopped = false;
            synchronized (this.readLock) {
                if (this.isReadStopped) {
                    allstopped = true;
                }
            }
            if (allstopped) {
                closeSocket();
            } else {
                stopReader();
            }

        }
    }

    // for logging: simple conn wrapper
    public String toString() {
        return (this.prefix + ": " + this.socket);
    }

    /**
     * Queue a packet for sending by the writer thread.
     * 
     * @param pckt
     * @return current size of the outgoing queue
     * @throws IOException
     */
    public int sendPacket(ByteBuffer pckt) throws IOException {
        logger
                .debug("in Connection, begin to send out,pckt is "
                        + pckt.toString());
        synchronized (this.writeLock) {
            // Once the writer has been stopped, the packet is dropped without error. The returned
            // size may already have been drained by the writer.
            if (this.isWriteStarted) {
                this.outQueue.add(pckt);
                logger
                        .debug("added msg to out queue and queue size is "
                                + this.outQueue.size());
                this.writeLock.notify();
            }
            logger.debug("sendPacket return now");
            return this.outQueue.size();
        }
    }

    @Override
    public void disconnect() {
        this.logger.info(this.prefix
                + ".disconnect(): shutting down connection: " + this + "...");
        // Asynchronous: returns before the threads stop.
        stop();

    }

    @Override
    public Socket getSocket() {
        return this.socket;
    }

    @Override
    public int getBacklogSize() {
        return 0;
    }

}
