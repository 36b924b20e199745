/*
 * Holds an auction market-data message as parallel per-entry arrays indexed 0 to noMDEntries-1,
 * plus a list of order quantities per entry whose used length is noOrders[i]. The constructor
 * stamps the header type, and the setters store the caller's arrays as given. toString renders the
 * entries into the parent's format template. toByteBuffer appends the inherited msgBody bytes
 * after the parent's output rather than encoding these fields.
 */
package com.belberel.ce.sjs.message.market;

import java.nio.ByteBuffer;
import java.util.List;

public class AuctionMDMessage extends MarketDataMessage {
    private int noMDEntries;
    private String[] mdEntryType;
    private long[] mdEntryPx;
    private long[] mdEntrySize;
    private short[] mdPriceLevel;
    private long[] numberOfOrders;
    private int[] noOrders;
    /**
     * Generic array of lists, one per entry; toString reads only the first noOrders[i] elements of
     * orderQty[i], so each list must hold at least that many or get throws.
     */
    private List<Long>[] orderQty;

    public AuctionMDMessage() {
        msgHeader.setMsgType(AUCTIONMD);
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

    public short[] getMdPriceLevel() {
        return mdPriceLevel;
    }

    public void setMdPriceLevel(short[] mdPriceLevel) {
        this.mdPriceLevel = mdPriceLevel;
    }

    public long[] getNumberOfOrders() {
        return numberOfOrders;
    }

    public void setNumberOfOrders(long[] numberOfOrders) {
        this.numberOfOrders = numberOfOrders;
    }

    public int[] getNoOrders() {
        return noOrders;
    }

    public void setNoOrders(int[] noOrders) {
        this.noOrders = noOrders;
    }

    public List<Long>[] getOrderQty() {
        return orderQty;
    }

    public void setOrderQty(List<Long>[] orderQty) {
        this.orderQty = orderQty;
    }

    @Override
    public String toString() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("NoMDEntries=").append(noMDEntries).append(",");
        strBuf.append("[MDEntryType,MDEntryPx,MDEntrySize,MDPriceLevel,NumberOfOrders,NoOrders,[OrderQty]]=[");
        // noMDEntries, not the array lengths, drives the loop, so every array must be at least
        // that long; when it is zero only the header text and empty brackets print. For example
        // noMDEntries=2, noOrders={2,0} and orderQty[0]=[5,7] end with {…,2,[5,7]},{…,0,[]}].
        for (int i = 0; i < noMDEntries; i++) {
            strBuf.append("{").append(mdEntryType[i]).append(",");
            strBuf.append(mdEntryPx[i]).append(",");
            strBuf.append(mdEntrySize[i]).append(",");
            strBuf.append(mdPriceLevel[i]).append(",");
            strBuf.append(numberOfOrders[i]).append(",");
            strBuf.append(noOrders[i]).append(",");
            strBuf.append("[");
            for (int j = 0; j < noOrders[i]; j++) {
                strBuf.append(orderQty[i].get(j));
                if (j < noOrders[i] - 1)
                    strBuf.append(",");
            }
            strBuf.append("]");
            strBuf.append("}");

            if (i < noMDEntries - 1) {
                strBuf.append(",");
            }
        }
        strBuf.append("]");
        // super.toString() is the format pattern and the entry text is its single argument.
        return String.format(super.toString(), strBuf.toString());
    }

    @Override
    public ByteBuffer toByteBuffer() {
        ByteBuffer buf = super.toByteBuffer();
        buf.put(msgBody);
        // Rewinding after the put sets position back to zero, so the caller reads header and body
        // from the start; the limit is left where the writes ended.
        buf.rewind();
        return buf;
    }

}
