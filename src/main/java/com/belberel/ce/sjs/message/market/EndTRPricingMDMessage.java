/*
 * Holds an end-of-pricing market-data message as three parallel arrays indexed by entry, with
 * noMDEntries giving how many entries are used. toString renders them into the parent's format
 * template. toByteBuffer appends the inherited msgBody after the parent's bytes.
 */
package com.belberel.ce.sjs.message.market;

import java.nio.ByteBuffer;

public class EndTRPricingMDMessage extends MarketDataMessage {
    private int noMDEntries;
    private String[] mdEntryType;
    private long[] mdEntryPx;
    private long[] mdEntrySize;

    public EndTRPricingMDMessage() {
        msgHeader.setMsgType(ENDTRPRICING);
    }

    public int getNoMDEntries() {
        return noMDEntries;
    }

    public void setNoMDEntries(int noMDEntries) {
        this.noMDEntries = noMDEntries;
    }

    public String[] getMdEntryType() {
        return mdEntryType;
    }

    public void setMdEntryType(String[] mdEntryType) {
        this.mdEntryType = mdEntryType;
    }

    public long[] getMdEntryPx() {
        return mdEntryPx;
    }

    public void setMdEntryPx(long[] mdEntryPx) {
        this.mdEntryPx = mdEntryPx;
    }

    public long[] getMdEntrySize() {
        return mdEntrySize;
    }

    public void setMdEntrySize(long[] mdEntrySize) {
        this.mdEntrySize = mdEntrySize;
    }

    @Override
    public String toString() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("NoMDEntries=").append(noMDEntries).append(",");
        strBuf.append("[MDEntryType,MDEntryPx,MDEntrySize]=[");
        // Each array must hold at least noMDEntries elements; with noMDEntries=1 the body reads
        // NoMDEntries=1,[MDEntryType,MDEntryPx,MDEntrySize]=[{type,px,size}], and with zero it
        // ends in [].
        for (int i = 0; i < noMDEntries; i++) {
            strBuf.append("{").append(mdEntryType[i]).append(",");
            strBuf.append(mdEntryPx[i]).append(",");
            strBuf.append(mdEntrySize[i]).append("}");
            // The comma goes only between entries, so none follows the last.
            if (i < noMDEntries - 1) {
                strBuf.append(",");
            }
        }
        strBuf.append("]");
        return String.format(super.toString(), strBuf.toString());
    }

    @Override
    public ByteBuffer toByteBuffer() {
        ByteBuffer buf = super.toByteBuffer();
        buf.put(msgBody);
        // Position returns to zero so a reader starts at the first byte the parent wrote.
        buf.rewind();
        return buf;
    }
}
