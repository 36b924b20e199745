/*
 * Holds index market-data entries as two parallel arrays, type and price, with noMDEntries giving
 * how many are used. toString renders them into the parent's format template, and toByteBuffer
 * appends the inherited msgBody after the parent's bytes.
 */
package com.belberel.ce.sjs.message.market;

import java.nio.ByteBuffer;

public class IndexMDMessage extends MarketDataMessage {
    private int noMDEntries;
    private String[] mdEntryType;
    private long[] mdEntryPx;

    public IndexMDMessage() {
        msgHeader.setMsgType(INDEXMD);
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

    @Override
    public String toString() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("NoMDEntries=").append(noMDEntries).append(",");
        strBuf.append("[MDEntryType,MDEntryPx]=[");
        // Both arrays must be at least noMDEntries long; two entries print as [{t1,p1},{t2,p2}],
        // and zero entries as [].
        for (int i = 0; i < noMDEntries; i++) {
            strBuf.append("{").append(mdEntryType[i]).append(",");
            strBuf.append(mdEntryPx[i]).append("}");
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
        // Rewound so reading begins at position zero.
        buf.rewind();
        return buf;
    }
}
