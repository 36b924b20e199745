/*
 * Runs the session layer over a connection: it builds and sends logon, logout and heartbeat
 * messages through an ISessionManager and closes the link through an IConnection. init reads the
 * interval, timeout and identifiers from PipeParams and starts a HeartBeat thread. That thread
 * waits until setIsSendHeartBt(true) wakes it, then calls checkHeartBeat about once a second. Two
 * volatile timestamps, the last receive stamp and the last write time, are the state shared with
 * that thread.
 */
package com.belberel.ce.sjs.protocols;

import com.belberel.ce.config.PipeParams;
import com.belberel.ce.sjs.message.AbstractMsg;
import com.belberel.ce.sjs.message.session.HeartBtMessage;
import com.belberel.ce.sjs.message.session.LogonMessage;
import com.belberel.ce.sjs.message.session.LogoutMessage;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class SessionManager {

    protected final static Logger log = Logger.getLogger(SessionManager.class);

    protected PipeParams params;
    protected ISessionManager listener;
    protected IConnection conListener;

    // for determined heartBeat
    protected Object heartBtCtrl = new Object();
    protected AtomicBoolean isSendHeartBt = new AtomicBoolean(false);

    /**
     * Clearing the flag stops checks only after the thread finishes its current sleep and check;
     * setting it also resets isTimeOutACK and wakes the waiting thread.
     */
    public void setIsSendHeartBt(boolean isSendHeartBt) {
        this.isSendHeartBt.set(isSendHeartBt);
        if (isSendHeartBt) {
            this.isTimeOutACK.set(false);
            synchronized (heartBtCtrl) {
                heartBtCtrl.notify();
            }
        }
    }


    protected int heartBtInterval = 10; // sec
    // milliseconds
    protected int timeout = 20 * 1000;
    protected AtomicBoolean isTimeOutACK = new AtomicBoolean(false);
    protected String senderCompID = "";
    protected String targetCompID = "";
    protected String applVerID = "1.00";
    protected boolean showMsg = false;
    
    public void init(PipeParams params, ISessionManager listener,
            IConnection conListener) {
        this.params = params;
        this.listener = listener;
        this.conListener = conListener;
        // Missing values fall back to 10 seconds and 20000 ms; String.valueOf turns the Object
        // parameter into text, and a non-numeric value throws NumberFormatException.
        this.heartBtInterval = Integer.parseInt(String.valueOf(this.params
                .getParameter("streamhandler.heartBtInt") == null ? "10"
                : this.params.getParameter("streamhandler.heartBtInt")));
        this.timeout = Integer.parseInt(String.valueOf(this.params
                .getParameter("streamhandler.timeout") == null ? "20000"
                : this.params.getParameter("streamhandler.timeout")));
        // senderCompID, targetCompID and applVerID must be present, because toString is called on
        // them directly.
        this.senderCompID = this.params.getParameter("senderCompID").toString();
        this.targetCompID = this.params.getParameter("targetCompID").toString();
        this.applVerID = this.params.getParameter("applVerID").toString();
        Object showMessage = params.getParameter("ShowMessage");
        if (showMessage != null) {
            // Only the exact text true, after trimming, turns on message logging.
            if (showMessage.toString().trim().equals("true")) {
                this.showMsg = true;
            }
        }
        // open a DEDICATED THREAD for processing
        heartBtThread = new Thread("HeartBeat") {
            public void run() {
                while (true) {
                    if (!isSendHeartBt.get()) {
                        synchronized (heartBtCtrl) {
                            try {
                                // Rechecking under the lock means a setIsSendHeartBt(true) landing
                                // between the first check and wait is not missed, since the
                                // setter's notify needs the same lock.
                                if (!isSendHeartBt.get())
                                    heartBtCtrl.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    } else {
                        try {
                            // One-second pacing bounds how late a timeout or a due heartbeat is
                            // noticed.
                            sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        checkHeartBeat();
                    }

                }
            }
        };
        heartBtThread.setPriority(Thread.NORM_PRIORITY);
        this.heartBtThread.start();
    }

    // received messages observer pattern

    public void processMsg(AbstractMsg msg) {
        int msgType = msg.getMsgHeader().getMsgType();
        switch (msgType) {
        case AbstractMsg.LOGON:
            log.info(msg);
            break;
        case AbstractMsg.HEARTBEAT:
            if (showMsg) {
                log.info(msg);
            }
            break;
        // logout
        case AbstractMsg.LOGOUT:
            LogoutMessage logoutMsg = (LogoutMessage) msg;
            log.info(msg);
            // Status 0 is logged as info and anything else as an error with its text; either way
            // the connection is then closed.
            switch (logoutMsg.getSessionStatus()) {
            case 0:
                log
                        .info("SessionManager.processMsg() logout, status:"
                                + logoutMsg.getSessionStatus());
                break;
            default:
                log.error("SessionManager.processMsg() logout, status:"
                        + logoutMsg.getSessionStatus() + ", result:"
                        + logoutMsg.getText());
                break;
            }
            this.conListener.closeConn();
            break;
        default:
            break;
        }
    }

    public void processMsg(String msg) {
    }

    /**
     * @param msg
     * @return true: not error; false: failed
     */
    public boolean checkSum(AbstractMsg msg) {
        // True only when the checksum carried in the tailer equals the one recomputed from the
        // message.
        int msgCheckSum = msg.getMsgTailer().getCheckSum();
        int computeCheckSum = msg.generateCheckSum();
        if (msgCheckSum == computeCheckSum) {
            return true;
        }
        return false;
    }

    public boolean checkSum(String msg) {
        return true;
    }

    public void processLostMsg(AbstractMsg msg) {
        int msgType = msg.getMsgHeader().getMsgType();
        switch (msgType) {
            // Channel heartbeats are only logged, and only when showMsg is set; other types are
            // ignored.
            case AbstractMsg.CHANNELHEARTBT:
                if (this.showMsg) {
                    log.info(msg);
                }
            default:
                break;
        }
    }

    /**
     * Zero until logon or setReceivedHeartBt stamps it, so if heartbeats are enabled earlier the
     * first check sees a timeout and closes the connection.
     */
    protected volatile long lastStreamUpdatedTime;
    protected volatile long lastWriteTime = 0;
    protected Thread heartBtThread;

    public void setReceivedHeartBt(boolean receivedHeartBt) {
        // The argument is not read; each call records now as the last time the stream showed life.
        this.lastStreamUpdatedTime = System.currentTimeMillis();
    }

    public void setLastWriteTime(long lastWriteTime) {
        this.lastWriteTime = lastWriteTime;
    }

    protected void sendHeartBeat() {
        HeartBtMessage heartBt = new HeartBtMessage();
        // The checksum is stored in the tailer before serializing, so the sent bytes carry it.
        heartBt.getMsgTailer().setCheckSum(heartBt.generateCheckSum());
        if (this.showMsg) {
            log.info("HeartBtMessage:" + heartBt);
        }
        this.listener.sendMessage(heartBt.toByteBuffer());
    }

    protected void checkHeartBeat() {
        long now = System.currentTimeMillis();
        // Timeout wins over sending: with timeout 20000 and interval 10, a heartbeat goes out once
        // 10000 ms pass without a write, and the connection closes once 20000 ms pass without a
        // receive stamp. Resetting the stamp after closing keeps closeConn from running on every
        // pass until another full timeout elapses.
        if (now - lastStreamUpdatedTime >= this.timeout) {
            log.info("SessionManager.checkHeartBeat() HeartBt timeout.");
            this.conListener.closeConn();
            this.lastStreamUpdatedTime = now;
        } else if (now - lastWriteTime >= this.heartBtInterval * 1000) {
            sendHeartBeat();
            this.lastWriteTime = now;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Method name: logon
    // Description: send Logon message
    // ////////////////////////////////////////////////////////////////////////////
    public void logon(String pwd) {
        LogonMessage logonMsg = new LogonMessage();       
        logonMsg.setSenderCompID(senderCompID);
        logonMsg.setTargetCompID(targetCompID);
        // second
        logonMsg.setHeartBtInt(this.heartBtInterval);              
        logonMsg.setPasswd(pwd);
        logonMsg.setDefaultApplVerID(applVerID);
        logonMsg.getMsgTailer().setCheckSum(logonMsg.generateCheckSumOut());
        this.listener.sendMessage(logonMsg.toByteBufferOut());
        // Stamping both times gives the checker a fresh baseline, so the first heartbeat is due
        // one interval after logon.
        this.lastStreamUpdatedTime = System.currentTimeMillis();
        this.lastWriteTime = System.currentTimeMillis();
        log.info("logon:" + logonMsg);        
    }

    public void logon(String username, String pwd) {
    }

    public void subscribe(String securityType) {        
    }
    
    public void logout() {
        LogoutMessage logoutMsg = new LogoutMessage();
        // Does not close the connection; within this class closeConn runs from processMsg on
        // LOGOUT and from checkHeartBeat on timeout.
        logoutMsg.setSessionStatus(0);
        logoutMsg.setText(new String(""));
        logoutMsg.getMsgTailer().setCheckSum(logoutMsg.generateCheckSumOut());
        this.listener.sendMessage(logoutMsg.toByteBufferOut());
    }

}
