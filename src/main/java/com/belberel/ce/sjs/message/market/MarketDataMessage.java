/*
 * Holds the fields shared by market data bodies and prints them into the parent's text. Subclasses
 * set these through the setters, and toString fills the parent's template with them while keeping
 * a %s open for the subclass. No getters are shown, so toString is the only reader here.
 */
package com.belberel.ce.sjs.message.market;

import com.belberel.ce.sjs.message.AbstractMsg;

/**
 * Common fields of the market data bodies. The subclasses add their own fields after these.
 */
public class MarketDataMessage extends AbstractMsg {
    private long origTime;
    private short channelNo;
    private String mdStreamID;
    private String securityID;
    private String securityIDSource;
    private String tradingPhaseCode;
    private long prevClosePx;
    private long numTrades;
    private long totalVolumeTrade;
    private long totalValueTrade;

    public void setOrigTime(long origTime) {
        this.origTime = origTime;
    }

    public void setChannelNo(short channelNo) {
        this.channelNo = channelNo;
    }

    public void setMdStreamID(String mdStreamID) {
        this.mdStreamID = mdStreamID;
    }

    public void setSecurityID(String securityID) {
        this.securityID = securityID;
    }

    public void setSecurityIDSource(String securityIDSource) {
        this.securityIDSource = securityIDSource;
    }

    public void setTradingPhaseCode(String tradingPhaseCode) {
        this.tradingPhaseCode = tradingPhaseCode;
    }

    public void setPrevClosePx(long prevClosePx) {
        this.prevClosePx = prevClosePx;
    }

    public void setNumTrades(long numTrades) {
        this.numTrades = numTrades;
    }

    public void setTotalVolumeTrade(long totalVolumeTrade) {
        this.totalVolumeTrade = totalVolumeTrade;
    }

    public void setTotalValueTrade(long totalValueTrade) {
        this.totalValueTrade = totalValueTrade;
    }

    /**
     * A format template like the parent's: the common fields are filled in and a %s is left for
     * the subclass's own fields.
     */
    @Override
    public String toString() {
        // Fields are written in declaration order, each as Name=value followed by a comma. Unset
        // strings print as null and unset numbers as 0.
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("MessageBody:");
        strBuf.append("OrigTime=").append(origTime).append(",");
        strBuf.append("ChannelNo=").append(channelNo).append(",");
        strBuf.append("MDStreamID=").append(mdStreamID).append(",");
        strBuf.append("SecurityID=").append(securityID).append(",");
        strBuf.append("SecurityIDSource=").append(securityIDSource).append(",");
        strBuf.append("TradingPhaseCode=").append(tradingPhaseCode).append(",");
        strBuf.append("PrevClosePx=").append(prevClosePx).append(",");
        strBuf.append("NumTrades=").append(numTrades).append(",");
        strBuf.append("TotalVolumeTrade=").append(totalVolumeTrade).append(",");
        // The comma after the last common field is kept so the subclass's fields follow in the
        // same Name=value, form.
        strBuf.append("TotalValueTrade=").append(totalValueTrade).append(",");
        // super.toString() is used as the format string, and its first %s takes this text with %s
        // appended. For example, a parent text of "Msg[%s]" becomes
        // "Msg[MessageBody:OrigTime=0,...,TotalValueTrade=0,%s]". A second specifier in the parent
        // text throws MissingFormatArgumentException, and with none the common fields are silently
        // dropped.
        return String.format(super.toString(), strBuf.toString() + "%s");
    }
}
