/*
 * Runs the STEP session for a link. logon, subscribe, sendHeartBeat and logout each build a
 * message, set the sender and target ids and a sequence number, fill in the body length and then
 * the checksum, and pass the bytes to listener. The outgoing counter nxtOut is set to 1 by logon,
 * and every later send increments it. processMsg reads the message type and tag 34 of each
 * incoming message and tracks the inbound number in seqNum. It subscribes after the logon reply
 * when the market is SH, closes the connection on a logout reply, and marks a heartbeat as
 * received on type 0. init must run before processMsg, because market and securityType are read
 * from the parameters there.
 */
package com.belberel.ce.sh.app;

import com.belberel.ce.app.step.CommonSTEP;
import com.belberel.ce.config.PipeParams;
import com.belberel.ce.sh.step.QuotSubscribeMessage;
import com.belberel.ce.sjs.protocols.IConnection;
import com.belberel.ce.sjs.protocols.ISessionManager;
import com.belberel.ce.sjs.protocols.SessionManager;
import com.belberel.ce.sjs.step.LoginMessage;
import com.belberel.ce.sjs.step.LogoutMessage;
import com.belberel.ce.sjs.step.TestRequestMessage;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Session manager for STEP
 */
public class STEPSessionManager extends SessionManager {

    /**
     * Last inbound sequence number seen. It starts at 0, so the first message is expected to carry
     * 1, and logon does not reset it.
     */
    private int seqNum = 0;
    /**
     * Sequence number (34) of the last message sent on the link. The logon goes out as 1 and
     * starts it again; each message after it takes the next number.
     */
    private final AtomicInteger nxtOut = new AtomicInteger(0);
    /**
     * Both stay empty until init. Only a market equal to "SH", ignoring case, triggers a
     * subscription.
     */
    private String market = "";
    private String securityType = "";


    @Override
    public void init(PipeParams params,
            ISessionManager listener,
            IConnection conListener) {
        super.init(params,listener,conListener);
        // If a key is missing and getParameter returns null, toString throws here.
        market = this.params.getParameter("market").toString();
        securityType = this.params.getParameter("securityType").toString();
    }

    protected void sendHeartBeat() {
        TestRequestMessage htBt = new TestRequestMessage();
        htBt.getMessageHeader().setSenderCompID(senderCompID);
        htBt.getMessageHeader().setTargerCompID(targetCompID);
        // After a logon, which sent 1, the first heartbeat carries 2.
        htBt.getMessageHeader().setMsgSeqNum(nxtOut.incrementAndGet());
        htBt.getMessageHeader().setBodyLength(htBt.computeBodyLen());
        htBt.getMessageTailer().setCheckSum(htBt.checkSum());
        listener.sendMessage(htBt.toByteBuffer());
    }


    /**
     * Called with one raw STEP message as text. A tag 34 value that is not an integer makes
     * parseInt throw.
     */
    public void processMsg(String msg) {
        String msgType = CommonSTEP.getMsgType(msg);
        String msgSeq = CommonSTEP.getValue(msg,"34=");
        
        // The prefix increment only runs when tag 34 is present. For example, with seqNum 4, an
        // incoming 5 matches. An incoming 8 instead logs a loss of (4, 8) and sets seqNum to 8. A
        // lower number, such as 1 after a restart, is also logged as a loss and moves seqNum back.
        if(msgSeq!=null && Integer.parseInt(msgSeq)!=++seqNum){
            processPacketLoss(seqNum - 1,Integer.parseInt(msgSeq));
            seqNum = Integer.parseInt(msgSeq);
        }
        
        // The case-insensitive test matches the logon reply "A", and the test below matches the
        // subscribe reply "V".
        if(msgType!=null && msgType.equalsIgnoreCase("a")){
            log.info(new StringBuilder("STEPSessionManager.processMsg() login response ")
                    .append("message:").append(msg).toString());
            if(market.equalsIgnoreCase("SH")){
                subscribe(securityType);
            }
        }else if(msgType!=null && msgType.equalsIgnoreCase("v")){
            log.info(new StringBuilder("STEPSessionManager.processMsg() subscribe response ")
                    .append("message:").append(msg).toString());
        }else if(msgType!=null && msgType.equals("5")){
            log.info(new StringBuilder("STEPSessionManager.processMsg() logout response ")
                    .append("message:").append(msg).toString());
            // A logout reply ends the link through the connection listener.
            conListener.closeConn();
        }else if(msgType!=null && msgType.equals("0")){
            // A heartbeat answer counts as data arrived for the timeout check.
            setReceivedHeartBt(true);
        }
    }

    /**
     * Only logs the gap. Nothing here asks for the missing messages again.
     */
    private void processPacketLoss(int oldseq,int receivedseq) {
        log.error(new StringBuilder("STEPSessionManager ")
                .append("loss som packets")
                .append(",old:").append(oldseq)
                .append(",received:").append(receivedseq).toString());
    }


    /**
     * Send logon request
     */
    public void logon(String username,String pwd) {
        LoginMessage loginMsg = new LoginMessage();
        loginMsg.getMessageHeader().setSenderCompID(senderCompID);
        loginMsg.getMessageHeader().setTargerCompID(targetCompID);
        // A logon always goes out as 1, and nxtOut is set to 1 with it, so the next message sent
        // is 2.
        loginMsg.getMessageHeader().setMsgSeqNum(1);
        nxtOut.set(1);
        loginMsg.setEncryptMethod("0");
        loginMsg.setHeartBtInt(heartBtInterval);
        loginMsg.setUsername(username);
        loginMsg.setPassword(pwd);
        loginMsg.setDefaultCstmApplVerID(applVerID);
        loginMsg.getMessageHeader().setBodyLength(loginMsg.computeBodyLen());
        loginMsg.getMessageTailer().setCheckSum(loginMsg.checkSum());
        listener.sendMessage(loginMsg.toByteBuffer());
        // Both timestamps start from the logon, so the stream and write timers count from this
        // moment.
        lastStreamUpdatedTime = System.currentTimeMillis();
        lastWriteTime = System.currentTimeMillis();
    }

    /**
     * Send subscribe request
     */
    public void subscribe(String securityType) {
        QuotSubscribeMessage quotsubMsg = new QuotSubscribeMessage();
        quotsubMsg.getMessageHeader().setSenderCompID(senderCompID);
        quotsubMsg.getMessageHeader().setTargerCompID(targetCompID);
        // Takes the next outgoing number. Right after a logon this is 2.
        quotsubMsg.getMessageHeader().setMsgSeqNum(nxtOut.incrementAndGet());
        quotsubMsg.setSecurityType(securityType);
        quotsubMsg.getMessageHeader().setBodyLength(quotsubMsg.computeBodyLen());
        quotsubMsg.getMessageTailer().setCheckSum(quotsubMsg.checkSum());
        listener.sendMessage(quotsubMsg.toByteBuffer());
    }


    /**
     * Logout from SH server.
     */
    public void logout() {
        LogoutMessage logoutMsg = new LogoutMessage();
        logoutMsg.getMessageHeader().setSenderCompID(senderCompID);
        logoutMsg.getMessageHeader().setTargerCompID(targetCompID);
        // A logout advances the counter like any other message; only a new logon sets it back to
        // 1.
        logoutMsg.getMessageHeader().setMsgSeqNum(nxtOut.incrementAndGet());
        logoutMsg.getMessageHeader().setBodyLength(logoutMsg.computeBodyLen());
        logoutMsg.getMessageTailer().setCheckSum(logoutMsg.checkSum());
        listener.sendMessage(logoutMsg.toByteBuffer());
    }
}
