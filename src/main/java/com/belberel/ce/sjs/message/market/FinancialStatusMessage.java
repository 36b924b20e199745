/*
 * Holds a security's financial status and its switch states, where noSwitch sets how many entries
 * of the two parallel switch arrays are used. It extends AbstractMsg directly, and its body text
 * opens with MessageBody: and closes with a period before it goes into the parent's format
 * template. toByteBuffer appends the inherited msgBody after the parent's bytes and rewinds. These
 * fields themselves are not encoded there.
 */
package com.belberel.ce.sjs.message.market;

import com.belberel.ce.sjs.message.AbstractMsg;

import java.nio.ByteBuffer;

public class FinancialStatusMessage extends AbstractMsg {
    private long origTime;
    private short channelNo;
    private String securityID;
    private String securityIDSource;
    private String financialStatus;
    /**
     * Count of used switch entries; it is set separately from the arrays and must not exceed
     * either array's length.
     */
    private int noSwitch;
    private short[] securitySwitchType;
    private short[] securitySwitchStatus;

    public FinancialStatusMessage() {
        msgHeader.setMsgType(FINANCIALSTATUS);
    }

    public long getOrigTime() {
        return origTime;
    }

    public void setOrigTime(long origTime) {
        this.origTime = origTime;
    }

    public short getChannelNo() {
        return channelNo;
    }

    public void setChannelNo(short channelNo) {
        this.channelNo = channelNo;
    }

    public String getSecurityID() {
        return securityID;
    }

    public void setSecurityID(String securityID) {
        this.securityID = securityID;
    }

    public String getSecurityIDSource() {
        return securityIDSource;
    }

    public void setSecurityIDSource(String securityIDSource) {
        this.securityIDSource = securityIDSource;
    }

    public String getFinancialStatus() {
        return financialStatus;
    }

    public void setFinancialStatus(String financialStatus) {
        this.financialStatus = financialStatus;
    }

    public int getNoSwitch() {
        return noSwitch;
    }

    public void setNoSwitch(int noSwitch) {
        this.noSwitch = noSwitch;
    }

    public short[] getSecuritySwitchType() {
        return securitySwitchType;
    }

    public void setSecuritySwitchType(short[] securitySwitchType) {
        this.securitySwitchType = securitySwitchType;
    }

    public short[] getSecuritySwitchStatus() {
        return securitySwitchStatus;
    }

    public void setSecuritySwitchStatus(short[] securitySwitchStatus) {
        this.securitySwitchStatus = securitySwitchStatus;
    }

    @Override
    public String toString() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("MessageBody:");
        strBuf.append("OrigTime=").append(origTime).append(",");
        strBuf.append("ChannelNO=").append(channelNo).append(",");
        strBuf.append("SecurityID=").append(securityID).append(",");
        strBuf.append("SecurityIDSource=").append(securityIDSource).append(",");
        strBuf.append("FinancialStatus=").append(financialStatus).append(",");
        strBuf.append("NoSwitch=").append(noSwitch).append(",");
        strBuf.append("[SecuritySwitchType,SecuritySwitchStatus]=[");
        // Both switch arrays must hold at least noSwitch elements; noSwitch=2 with types {1,2} and
        // statuses {0,1} prints [{1,0},{2,1}], and noSwitch=0 prints [].
        for (int i = 0; i < noSwitch; i++) {
            strBuf.append("{").append(securitySwitchType[i]).append(",");
            strBuf.append(securitySwitchStatus[i]).append("}");
            // The comma goes only between pairs, so none follows the last.
            if (i < noSwitch - 1)
                strBuf.append(",");
        }
        strBuf.append("]").append(".");

        // the parent's toString is a format template for the body
        return String.format(super.toString(), strBuf.toString());
    }

    @Override
    public ByteBuffer toByteBuffer() {
        ByteBuffer buf = super.toByteBuffer();
        buf.put(msgBody);
        // msgBody is written at the position the parent's buffer leaves, and rewind then moves
        // position to zero without changing the limit, so the caller reads from the start.
        buf.rewind();
        return buf;
    }
}
