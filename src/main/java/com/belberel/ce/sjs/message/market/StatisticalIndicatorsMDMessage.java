/*
 * Carries a single stock count whose text, StockNum=n, fills the parent's format template;
 * toByteBuffer appends the inherited msgBody after the parent's bytes and rewinds to position
 * zero.
 */
package com.belberel.ce.sjs.message.market;

import java.nio.ByteBuffer;

public class StatisticalIndicatorsMDMessage extends MarketDataMessage {
    private int stockNum;

    public StatisticalIndicatorsMDMessage() {
        msgHeader.setMsgType(STATISTICALINDICATORSMD);
    }

    public int getStockNum() {
        return stockNum;
    }

    public void setStockNum(int stockNum) {
        this.stockNum = stockNum;
    }

    @Override
    public String toString() {
        StringBuffer strBuf = new StringBuffer();
        // No separator or period follows the count.
        strBuf.append("StockNum=").append(stockNum);
        return String.format(super.toString(), strBuf.toString());
    }

    @Override
    public ByteBuffer toByteBuffer() {
        ByteBuffer buf = super.toByteBuffer();
        buf.put(msgBody);
        buf.rewind();
        return buf;
    }
}
